/*
 * A cell of the square grid: x is the column, y the row (growing downwards).
 */
package com.example.game

data class GridPos(val x: Int, val y: Int)
