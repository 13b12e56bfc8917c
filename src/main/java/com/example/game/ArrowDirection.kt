/*
 * The way an arrow's head faces, as the step it adds to a cell; y grows downwards.
 */
package com.example.game

enum class ArrowDirection(val dx: Int, val dy: Int) {
    UP(0, -1),
    DOWN(0, 1),
    LEFT(-1, 0),
    RIGHT(1, 0)
}
