/*
 * Flies clear arrows off the board one at a time: each arrow is animated, then removed from
 * activeArrows and counted. Once the loop ends, the win sound and dialog follow if no arrows
 * remain.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.audio.SoundEffectManager
import com.example.game.ArrowLevel
import com.example.game.ArrowPiece
import com.example.game.ArrowPuzzleEngine

/** Flies out up to [count] currently clear arrows one after another, then shows the win dialog if the board is empty. */
internal suspend fun triggerClearBatch(
    count: Int,
    soundEnabled: Boolean,
    flyProgress: Animatable<Float, AnimationVector1D>,
    onArrowEscaped: () -> Unit,
    activeArrows: MutableState<List<ArrowPiece>>,
    puzzle: ArrowLevel,
    flyingOutId: MutableState<Int?>,
    clearedCount: MutableIntState,
    showWinDialog: MutableState<Boolean>,
) {
    // Each pass re-reads the current list, so clearness is judged after the earlier removals; when
    // nothing is clear, return@repeat just skips that pass.
    repeat(count) {
        // Always grab the first currently-clear arrow and fly it off
        val piece = activeArrows.value.firstOrNull { ArrowPuzzleEngine.isClear(it, activeArrows.value, puzzle.gridSize) } ?: return@repeat

        // Play escape sound
        SoundEffectManager.playArrowEscape(soundEnabled)

        // Animate off-screen
        flyingOutId.value = piece.id
        // Resetting to 0 means every arrow's flight starts from the beginning.
        flyProgress.snapTo(0f)
        // This suspends for about 160 ms, so the arrow is only removed after its animation
        // finishes.
        flyProgress.animateTo(1f, tween(160))

        // Remove from grid
        activeArrows.value = activeArrows.value.filter { it.id != piece.id }
        clearedCount.intValue += 1

        flyingOutId.value = null
        onArrowEscaped()
    }

    // Check for win
    if (activeArrows.value.isEmpty()) {
        // The win check runs even when count is 0 or no arrow could be removed.
        SoundEffectManager.playLevelWin(soundEnabled)
        showWinDialog.value = true
    }
}
