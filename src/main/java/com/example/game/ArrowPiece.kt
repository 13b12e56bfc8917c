package com.example.game

/**
 * Represents a single arrow piece on the grid.
 * @param id Unique identifier for the arrow.
 * @param cells Ordered positions of the arrow's segments. By convention,
 *              the LAST element of [cells] is the *head* (the tip where the arrowhead is drawn).
 * @param direction The dx/dy vector the head faces.
 * @param colorIndex Index into the color palette.
 */
data class ArrowPiece(
    val id: Int,
    val cells: List<GridPos>,
    val direction: ArrowDirection,
    val colorIndex: Int
)
