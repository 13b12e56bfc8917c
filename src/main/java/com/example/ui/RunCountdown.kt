/*
 * Decrements the shared seconds state once per second until zero; a nonpositive start returns at
 * once.
 */
package com.example.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

suspend fun runCountdown(secondsLeft: MutableIntState) {
    while (secondsLeft.value > 0) {
        delay(1000)
        secondsLeft.value -= 1
    }
}
