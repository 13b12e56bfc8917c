/*
 * Holds one playable level: its number, square grid size and arrows.
 */
package com.example.game

data class ArrowLevel(
    val levelNumber: Int,
    val gridSize: Int,
    val arrows: List<ArrowPiece>
)
