/*
 * Models an arrow-escape grid puzzle. findBlocker walks an arrow's exit ray against the other
 * arrows' cells, and isClear reduces that to a yes/no test. generateLevel builds a seeded level
 * from its own occupancy grid, placing only arrows whose exit ray crosses no earlier arrow. It
 * falls back to a fixed 5x5 layout when too few arrows fit.
 */
package com.example.game

import kotlin.random.Random

/**
 * Arrow Escape Puzzle engine.
 *
 * Rules:
 * - Each arrow occupies 1 to 3 grid cells, and its head (last cell) defines
 *   the direction the arrow tries to escape.
 * - An arrow can escape if the path from its head to the grid edge is clear
 *   of other arrows.
 */
object ArrowPuzzleEngine {

    /**
     * Returns the first arrow that currently blocks the path of [arrow],
     * or null if the arrow can escape cleanly.
     */
    fun findBlocker(arrow: ArrowPiece, activeArrows: List<ArrowPiece>, gridSize: Int): ArrowPiece? {
        // cells must be non-empty, because last() throws on an empty list.
        val head = arrow.cells.last()
        // If two arrows share a cell, the one later in activeArrows owns it here.
        val occupied = HashMap<GridPos, ArrowPiece>()
        for (a in activeArrows) {
            // Matching by id keeps the moving arrow's own body from counting as a blocker.
            if (a.id == arrow.id) continue
            for (c in a.cells) occupied[c] = a
        }
        // The walk starts one step past the head and runs until the position leaves 0 until
        // gridSize, returning the first occupied cell it meets.
        var cx = head.x + arrow.direction.dx
        var cy = head.y + arrow.direction.dy
        while (cx in 0 until gridSize && cy in 0 until gridSize) {
            val o = occupied[GridPos(cx, cy)]
            if (o != null) return o
            cx += arrow.direction.dx
            cy += arrow.direction.dy
        }
        return null
    }

    fun isClear(arrow: ArrowPiece, activeArrows: List<ArrowPiece>, gridSize: Int): Boolean =
        findBlocker(arrow, activeArrows, gridSize) == null

    /**
     * Generates a solvable level by simulating reverse removals: we place arrows
     * back-to-front, each placed so its exit path is clear from the moment it is placed
     * (which guarantees reverse-solvability).
     */
    fun generateLevel(levelNumber: Int): ArrowLevel {
        // For example, level 9 gets a 7x7 grid, and level 19 or later gets 8x8.
        val gridSize = when {
            levelNumber <= 2 -> 5
            levelNumber <= 8 -> 6
            levelNumber <= 18 -> 7
            else -> 8
        }
        // Beyond level 20 the count cycles through 22..25: level 21 gives 23, and level 24 gives
        // 22.
        val targetArrows = when {
            levelNumber == 1 -> 6
            levelNumber == 2 -> 8
            levelNumber <= 5 -> 11
            levelNumber <= 10 -> 14
            levelNumber <= 20 -> 18
            else -> 22 + ((levelNumber - 20) % 4)
        }
        // The seed comes only from the level number, so the same level always yields the same
        // layout.
        val rnd = Random(levelNumber * 31337 + 9187)

        val dirs = ArrowDirection.entries.toList()
        val occupied = Array(gridSize) { BooleanArray(gridSize) }
        val arrows = mutableListOf<ArrowPiece>()
        var nextId = 1
        var attempt = 0
        // This cap on tries means a crowded grid can end below targetArrows.
        val maxAttempts = 600

        while (arrows.size < targetArrows && attempt < maxAttempts) {
            attempt++
            val dir = dirs[rnd.nextInt(dirs.size)]
            // Pick length weighted toward 2, sometimes 3, rarely 1
            val lengthPick = rnd.nextInt(10)
            // Of the ten outcomes, six give length 2, three give length 3 and one gives length 1.
            val length = when {
                lengthPick < 6 -> 2
                lengthPick < 9 -> 3
                else -> 1
            }
            val headX = rnd.nextInt(gridSize)
            val headY = rnd.nextInt(gridSize)
            // Build cells from tail -> head so that head is the last element
            val cells = mutableListOf<GridPos>()
            var valid = true
            // This steps back from the head against the direction. With head (4,2), direction
            // (1,0) and length 3, i = 2,1,0 gives (2,2), (3,2), (4,2).
            for (i in (length - 1) downTo 0) {
                val cx = headX - dir.dx * i
                val cy = headY - dir.dy * i
                if (cx !in 0 until gridSize || cy !in 0 until gridSize) { valid = false; break }
                // occupied is indexed row first, as [y][x].
                if (occupied[cy][cx]) { valid = false; break }
                cells.add(GridPos(cx, cy))
            }
            if (!valid) continue

            // Check exit path is clear
            var ex = headX + dir.dx
            var ey = headY + dir.dy
            var blocked = false
            // Only arrows placed earlier are checked, so later arrows may sit on this ray.
            // Removing arrows in reverse placement order therefore always finds each path clear.
            while (ex in 0 until gridSize && ey in 0 until gridSize) {
                if (occupied[ey][ex]) { blocked = true; break }
                ex += dir.dx
                ey += dir.dy
            }
            if (blocked) continue

            // Cells are marked only after both checks pass, so a rejected candidate leaves the
            // grid untouched.
            for (c in cells) occupied[c.y][c.x] = true
            arrows.add(ArrowPiece(nextId, cells, dir, (nextId - 1) % 6))
            nextId++
        }

        // Fallback: if generation fell short, use a fixed level so it stays playable
        if (arrows.size < 4) {
            // Fewer than 4 arrows after all tries switches to the fixed layout, which keeps the
            // requested level number.
            return generateFallbackLevel(levelNumber)
        }

        return ArrowLevel(levelNumber = levelNumber, gridSize = gridSize, arrows = arrows)
    }

    private fun generateFallbackLevel(levelNumber: Int): ArrowLevel {
        val gridSize = 5
        val arrows = listOf(
            ArrowPiece(1, listOf(GridPos(1, 0), GridPos(2, 0)), ArrowDirection.RIGHT, 0),
            ArrowPiece(2, listOf(GridPos(4, 1), GridPos(4, 2)), ArrowDirection.DOWN, 1),
            ArrowPiece(3, listOf(GridPos(2, 2), GridPos(1, 2)), ArrowDirection.LEFT, 2),
            ArrowPiece(4, listOf(GridPos(0, 3), GridPos(0, 4)), ArrowDirection.DOWN, 3),
            ArrowPiece(5, listOf(GridPos(2, 4), GridPos(2, 3)), ArrowDirection.UP, 4),
            ArrowPiece(6, listOf(GridPos(3, 4), GridPos(4, 4)), ArrowDirection.RIGHT, 5)
        )
        return ArrowLevel(levelNumber = levelNumber, gridSize = gridSize, arrows = arrows)
    }
}
