/*
 * Draws the arena board onto a Compose canvas: first a square grid of rounded cell slots sized
 * from the canvas width, then each arrow from the shared state list as one rounded block. Each
 * arrow's role comes from comparing its id with the flying, blocked, blocker and hinted id states.
 * Two animation values slide a flying or bumped block along its direction. Each block is painted
 * back to front as trail, shadow, halo, outline, bevel, face and gloss, then a white arrow glyph
 * on the head cell and a dot on the tail cell.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.example.game.ArrowPiece
import com.example.game.GridPos
import com.example.ui.theme.ArenaCellSlot
import com.example.ui.theme.ArrowColors
import com.example.ui.theme.CartoonOutline
import com.example.ui.theme.GlossyGoldTop
import com.example.ui.theme.HeartRed

// Canvas content of the play board: empty cell slots, then every active arrow block.
private fun DrawScope.drawArena(
    gridSize: Int,
    flyProgress: Animatable<Float, AnimationVector1D>,
    bumpProgress: Animatable<Float, AnimationVector1D>,
    activeArrows: MutableState<List<ArrowPiece>>,
    flyingOutId: MutableState<Int?>,
    blockedArrowId: MutableState<Int?>,
    blockerHighlightId: MutableState<Int?>,
    hintedArrowId: MutableState<Int?>
) {
    // Cells are square and come from the width alone; the height is never read. For example, 800
    // px wide with gridSize 8 gives 100 px cells.
    val cellPx = size.width / gridSize
    for (row in 0 until gridSize) {
        for (col in 0 until gridSize) {
            // An 8% inset on every side leaves gaps between slots, so a 100 px cell gets an 84 px
            // slot.
            val pad = cellPx * 0.08f
            drawRoundRect(
                color = ArenaCellSlot,
                topLeft = Offset(col * cellPx + pad, row * cellPx + pad),
                size = Size(cellPx - pad * 2f, cellPx - pad * 2f),
                cornerRadius = CornerRadius(cellPx * 0.2f)
            )
        }
    }

    for (arrow in activeArrows.value) {
        // The modulo wraps the colour index into the palette, so index 9 with 8 colours picks
        // entry 1.
        val (topColor, bottomColor) = ArrowColors[arrow.colorIndex % ArrowColors.size]
        // Each state holds a single id, so at most one arrow takes each role, and a null id
        // matches no arrow.
        val isFlying = arrow.id == flyingOutId.value
        val isBlocked = arrow.id == blockedArrowId.value
        val isBlocker = arrow.id == blockerHighlightId.value
        val isHinted = arrow.id == hintedArrowId.value

        // Flying arrows slide off the board; blocked ones nudge a little toward their blocker.
        val shiftCells = when {
            // At progress 1 the shift is gridSize + 1.5 cells, which is 9.5 cells on an 8 grid.
            // That carries a block starting in any column past the far edge.
            isFlying -> flyProgress.value * (gridSize + 1.5f)
            // At full bump the block moves 0.22 of a cell, which is 22 px for 100 px cells.
            isBlocked -> bumpProgress.value * 0.22f
            else -> 0f
        }
        // The shift follows the direction's dx and dy, scaled by the shift in cells and by the
        // cell size.
        val offsetX = arrow.direction.dx * shiftCells * cellPx
        val offsetY = arrow.direction.dy * shiftCells * cellPx

        // One rounded rectangle covers the bounding box of all the cells. The cells list must not
        // be empty, because minOf throws NoSuchElementException on an empty list.
        val minX = arrow.cells.minOf { it.x }
        val maxX = arrow.cells.maxOf { it.x }
        val minY = arrow.cells.minOf { it.y }
        val maxY = arrow.cells.maxOf { it.y }

        val margin = cellPx * 0.085f
        val blockLeft = minX * cellPx + margin + offsetX
        val blockTop = minY * cellPx + margin + offsetY
        // For cells with x from 2 to 4, 100 px cells and an 8.5 px margin, the width is 3 × 100 −
        // 17 = 283 px.
        val blockWidth = (maxX - minX + 1) * cellPx - margin * 2f
        val blockHeight = (maxY - minY + 1) * cellPx - margin * 2f
        val cornerR = CornerRadius(cellPx * 0.24f)
        // The bevel sits bevelHeight below the face, so the outline and the halo add this to their
        // heights.
        val bevelHeight = cellPx * 0.08f

        // Faint trail left behind while the arrow flies out.
        if (isFlying && flyProgress.value > 0.05f) {
            // The trail sits at 45% of the current offset, so it lags behind the block. The 0.05
            // threshold keeps it hidden until the block has moved.
            drawRoundRect(
                color = topColor.copy(alpha = 0.28f),
                topLeft = Offset(minX * cellPx + margin + offsetX * 0.45f, minY * cellPx + margin + 0.45f * offsetY),
                size = Size(blockWidth, blockHeight),
                cornerRadius = cornerR
            )
        }

        // Drop shadow
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.2f),
            topLeft = Offset(blockLeft, blockTop + bevelHeight + 2.dp.toPx()),
            size = Size(blockWidth, blockHeight),
            cornerRadius = cornerR
        )

        // Halo: red for the blocker, gold for the hinted arrow.
        if (isBlocker || isHinted) {
            // When an arrow is both the blocker and the hinted one, red wins.
            val halo = if (isBlocker) HeartRed else GlossyGoldTop
            // The halo reaches 3 dp past each side and also covers the bevel.
            drawRoundRect(
                color = halo.copy(alpha = 0.78f),
                topLeft = Offset(blockLeft - 3.dp.toPx(), blockTop - 3.dp.toPx()),
                size = Size(blockWidth + 6.dp.toPx(), blockHeight + bevelHeight + 6.dp.toPx()),
                cornerRadius = CornerRadius(0.28f * cellPx)
            )
        }

        // Outline
        drawRoundRect(
            color = CartoonOutline,
            topLeft = Offset(blockLeft - 1.5.dp.toPx(), blockTop - 1.5.dp.toPx()),
            size = Size(blockWidth + 3.dp.toPx(), blockHeight + bevelHeight + 3.dp.toPx()),
            cornerRadius = cornerR
        )

        // Bevel
        drawRoundRect(
            color = bottomColor,
            topLeft = Offset(blockLeft, blockTop + bevelHeight),
            size = Size(blockWidth, blockHeight),
            cornerRadius = cornerR
        )

        // Face
        drawRoundRect(
            brush = Brush.verticalGradient(listOf(topColor, bottomColor)),
            topLeft = Offset(blockLeft, blockTop),
            size = Size(blockWidth, blockHeight),
            cornerRadius = cornerR
        )

        // Gloss highlight
        drawRoundRect(
            color = Color.White.copy(alpha = 0.34f),
            topLeft = Offset(blockLeft + 0.12f * cellPx, blockTop + 0.07f * cellPx),
            size = Size((blockWidth - 0.24f * cellPx).coerceAtLeast(4f), 0.16f * cellPx),
            cornerRadius = CornerRadius(0.1f * cellPx)
        )

        // Arrow glyph on the head cell
        val head: GridPos = arrow.cells.last()
        // The glyph is centred on the head cell, which is the last in the list, plus the same
        // flight or bump offset.
        val hcX = (head.x + 0.5f) * cellPx + offsetX
        val hcY = (head.y + 0.5f) * cellPx + offsetY
        val dx = arrow.direction.dx.toFloat()
        val dy = arrow.direction.dy.toFloat()
        // (px, py) = (−dy, dx) turns the direction by 90°, which gives the wing axis; direction
        // (1, 0) becomes (0, 1).
        val px = -dy
        val py = dx
        val shaftLen = cellPx * 0.17f
        val headLen = cellPx * 0.2f
        val wing = cellPx * 0.19f
        val arrowPath = Path().apply {
            // The first subpath is the shaft, from 0.17 of a cell behind the centre to a tip 0.2
            // ahead. The second draws the chevron from one wing through the tip to the other wing.
            moveTo(hcX - dx * shaftLen, hcY - dy * shaftLen)
            lineTo(dx * headLen + hcX, dy * headLen + hcY)
            moveTo(px * wing + hcX, py * wing + hcY)
            lineTo(dx * headLen + hcX, dy * headLen + hcY)
            lineTo(hcX - px * wing, hcY - py * wing)
        }
        drawPath(
            path = arrowPath,
            color = Color.White,
            style = Stroke(width = cellPx * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )

        // Tail dot for multi-cell arrows
        if (arrow.cells.size > 1) {
            // The tail dot appears only when there are two or more cells, so it never lands on top
            // of the head glyph.
            val tail: GridPos = arrow.cells.first()
            val tcX = (tail.x + 0.5f) * cellPx + offsetX
            val tcY = (tail.y + 0.5f) * cellPx + offsetY
            drawCircle(
                color = Color.White.copy(alpha = 0.5f),
                radius = cellPx * 0.08f,
                center = Offset(tcX, tcY)
            )
        }
    }
}
