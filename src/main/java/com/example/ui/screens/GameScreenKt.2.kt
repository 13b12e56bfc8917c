/*
 * Handles a tap on an arrow by reading and writing state holders owned by the caller and launching
 * animation coroutines on the supplied scope. The escape path animates the arrow out before
 * removing it, then decides on the win or bonus dialog. The blocked path spends a chance at once
 * and animates a bump.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.audio.SoundEffectManager
import com.example.game.ArrowLevel
import com.example.game.ArrowPiece
import com.example.game.ArrowPuzzleEngine
import com.example.ui.theme.UiStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Launches an arrow: it either escapes, with its win and bonus follow-ups,
// or is blocked, costs a chance and bumps against its blocker.
private fun launchArrow(
    arrow: ArrowPiece,
    puzzle: ArrowLevel,
    activeArrows: MutableState<List<ArrowPiece>>,
    chancesLeft: MutableIntState,
    flyingOutId: MutableState<Int?>,
    clearedCount: MutableIntState,
    hintedArrowId: MutableState<Int?>,
    blockedArrowId: MutableState<Int?>,
    blockerHighlightId: MutableState<Int?>,
    shouldOfferMatchBonus: Boolean,
    matchBonusOffered: MutableState<Boolean>,
    showWinDialog: MutableState<Boolean>,
    showMatchBonusDialog: MutableState<Boolean>,
    showOutOfChancesDialog: MutableState<Boolean>,
    showPauseMenu: MutableState<Boolean>,
    floatingRewardText: MutableState<String?>,
    flyProgress: Animatable<Float, AnimationVector1D>,
    bumpProgress: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    soundEnabled: Boolean,
    haptics: HapticFeedback,
    strings: UiStrings,
    onArrowEscaped: () -> Unit
) {
    // flyingOutId stays non-null for the whole fly-out, so taps during it, or while a menu or
    // dialog is open, change nothing.
    if (flyingOutId.value != null || showPauseMenu.value ||
        showWinDialog.value || showMatchBonusDialog.value || showOutOfChancesDialog.value
    ) return

    // With no chances left, the dialog is shown again and no blocker check runs.
    if (chancesLeft.intValue <= 0) {
        showOutOfChancesDialog.value = true
        return
    }

    // A null blocker means the path across the grid is clear of the arrows still on the board.
    val blocker = ArrowPuzzleEngine.findBlocker(arrow, activeArrows.value, puzzle.gridSize)
    if (blocker == null) {
        hintedArrowId.value = null
        SoundEffectManager.playArrowEscape(soundEnabled)
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)

        coroutineScope.launch {
            flyingOutId.value = arrow.id
            flyProgress.snapTo(0f)
            flyProgress.animateTo(1f, tween(220))
            // The arrow is removed only after the animation, so it is still drawn while flying.
            activeArrows.value = activeArrows.value.filter { it.id != arrow.id }
            clearedCount.intValue++
            flyingOutId.value = null
            onArrowEscaped()
            floatingRewardText.value = strings.escapedToast

            // Based on the level's total arrows, not those left: 7 arrows give 3, and 3 arrows
            // give 1, raised to 2.
            val matchCompleteThreshold = (puzzle.arrows.size / 2).coerceAtLeast(2)
            if (activeArrows.value.isEmpty()) {
                SoundEffectManager.playLevelWin(soundEnabled)
                delay(180)
                showWinDialog.value = true
            } else if (!matchBonusOffered.value && shouldOfferMatchBonus && clearedCount.intValue >= matchCompleteThreshold) {
                matchBonusOffered.value = true
                delay(180)
                showMatchBonusDialog.value = true
            }
            // The toast lasts 550 ms, or 730 ms when a dialog delay ran first.
            delay(550)
            floatingRewardText.value = null
        }
    } else {
        SoundEffectManager.playArrowBlocked(soundEnabled)
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // The chance is spent synchronously, so an immediate next tap already sees the lower
        // count. At 1 this gives 0, which is never negative.
        val newChances = (chancesLeft.intValue - 1).coerceAtLeast(0)
        chancesLeft.intValue = newChances

        // Since newChances is captured here, the out-of-chances dialog waits until the bump and
        // highlight finish.
        coroutineScope.launch {
            blockedArrowId.value = arrow.id
            blockerHighlightId.value = blocker.id
            bumpProgress.snapTo(0f)
            bumpProgress.animateTo(1f, tween(80))
            bumpProgress.animateTo(0f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
            blockedArrowId.value = null
            // The blocker stays highlighted for 280 ms after the bumped arrow settles.
            delay(280)
            blockerHighlightId.value = null
            if (newChances <= 0) {
                showOutOfChancesDialog.value = true
            }
        }
    }
}
