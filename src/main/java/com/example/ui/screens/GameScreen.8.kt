/*
 * Renders two pieces of a game screen in Compose: a weighted, full-height colored zone with a
 * centered white label for use inside a Row, and a canvas mosaic that paints a character grid as
 * shaded square tiles. The mosaic keeps its pattern across recompositions with remember and
 * recomputes tile geometry from the canvas size on every draw.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.example.ui.theme.DisplayBubbleFontFamily
import kotlin.math.min

/**
 * The zone's width is its weight's share of the summed sibling weights, so weights 1 and 3 give
 * 25% and 75% of the row.
 */
@Composable
private fun RowScope.MultiplierZone(label: String, bgColor: Color, weightVal: Float) {
    Box(
        modifier = Modifier.weight(weightVal).fillMaxHeight().background(bgColor),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontSize = 13.5.sp, fontFamily = DisplayBubbleFontFamily)
    }
}

/** Pixel-art arrow drawn from rounded square tiles, each shaded with a vertical gradient from a lighter top to its base color. */
@Composable
private fun ArrowVictoryMosaic(modifier: Modifier = Modifier) {
    // D = dark outline, G = mid green, L = light green highlight, W = near-white top face
    val pattern = remember {
        // Columns are counted from the first row, so every row must have the same length, or
        // indexing a shorter row throws.
        listOf(
            ".....D.....",
            "....DGD....",
            "...DGWGD...",
            "..DGGWGGD..",
            ".DGGLLLGGD.",
            "DDDGLLLGDDD",
            "...DGWGD...",
            "...DGWGD...",
            "...DDDDD..."
        )
    }
    androidx.compose.foundation.Canvas(modifier) {
        val rows = pattern.size
        val cols = pattern[0].length
        val cellW = size.width / cols
        val cellH = size.height / rows
        // Using the smaller cell side keeps tiles square, and the offsets centre the grid; a
        // 220×90 canvas gives tile 10, xOffset 55, yOffset 0.
        val tile = min(cellW, cellH)          // keep tiles square
        val xOffset = (size.width - tile * cols) / 2f
        val yOffset = (size.height - tile * rows) / 2f
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val ch = pattern[r][c]
                // A dot leaves an empty gap in the grid.
                if (ch == '.') continue
                // Any letter other than D, G or L, including W, falls to the near-white case.
                val base = when (ch) {
                    'D' -> Color(0xFF393B40)          // dark outline
                    'G' -> Color(0xFF28B557)          // mid green
                    'L' -> Color(0xFF8BE231)          // light green highlight
                    else -> Color(0xFFF6F9F8)          // near-white top face
                }
                val topLight = when (ch) {
                    'D' -> Color(0xFF565A62)
                    'G' -> Color(0xFF4BE07A)
                    'L' -> Color(0xFFB3FA5B)
                    else -> Color.White
                }
                // With tile 10, pad is 0.8 and side is 8.4, leaving gaps between tiles.
                val pad = tile * 0.08f
                val left = xOffset + c * tile + pad
                val top = yOffset + r * tile + pad
                val side = tile - 2f * pad
                drawRoundRect(
                    brush = androidx.compose.ui.graphics.Brush.verticalGradient(listOf(topLight, base)),
                    topLeft = androidx.compose.ui.geometry.Offset(left, top),
                    size = androidx.compose.ui.geometry.Size(side, side),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(tile * 0.28f),
                )
            }
        }
    }
}
