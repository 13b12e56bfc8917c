/*
 * Checks ArrowPuzzleEngine's blocking rules on two hand-placed arrows, then checks that levels 1
 * to 30 empty by repeatedly removing a clear arrow.
 */
package com.example.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ArrowPuzzleEngineTest {
    /**
     * The wall's cell (3,0) lies in row 0 ahead of this right-pointing arrow, so findBlocker
     * returns the wall. The wall points down, away from it.
     */
    private val right = ArrowPiece(1, listOf(GridPos(0, 0), GridPos(1, 0)), ArrowDirection.RIGHT, 0)
    private val wall = ArrowPiece(2, listOf(GridPos(3, 0), GridPos(3, 1)), ArrowDirection.DOWN, 1)

    @Test
    fun freeArrowLeavesAndBlockedArrowStays() {
        assertEquals(wall, ArrowPuzzleEngine.findBlocker(right, listOf(right, wall), 5))
        assertTrue(ArrowPuzzleEngine.isClear(wall, listOf(right, wall), 5))
        assertNull(ArrowPuzzleEngine.findBlocker(right, listOf(right), 5))
    }

    @Test
    fun everyLevelCanBeClearedToTheEnd() {
        for (n in 1..30) {
            val level = ArrowPuzzleEngine.generateLevel(n)
            var active = level.arrows
            while (active.isNotEmpty()) {
                val free = active.firstOrNull { ArrowPuzzleEngine.isClear(it, active, level.gridSize) }
                    ?: error("level $n stuck with ${active.size} arrows")
                active = active - free
            }
        }
    }
}
