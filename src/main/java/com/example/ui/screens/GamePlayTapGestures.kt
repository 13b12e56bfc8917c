/*
 * Turns taps on a square game grid into launch attempts. Each tap's pixel offset is mapped to a
 * grid cell, and the active arrow covering that cell is looked up. That arrow is handed to
 * launchArrow, along with every state holder and animation this function received, passed through
 * unchanged. Taps on empty cells do nothing.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.game.ArrowLevel
import com.example.game.ArrowPiece
import com.example.ui.theme.UiStrings

import kotlinx.coroutines.CoroutineScope

/** Detects taps on the grid and hands the tapped arrow (if any) to [launchArrow]. */
internal suspend fun PointerInputScope.detectGamePlayTaps(
    gridSize: Int,
    activeArrows: MutableState<List<ArrowPiece>>,
    puzzle: ArrowLevel,
    soundEnabled: Boolean,
    haptics: HapticFeedback,
    coroutineScope: CoroutineScope,
    flyingOutId: MutableState<Int?>,
    showPauseMenu: MutableState<Boolean>,
    showWinDialog: MutableState<Boolean>,
    showMatchBonusDialog: MutableState<Boolean>,
    showOutOfChancesDialog: MutableState<Boolean>,
    chancesLeft: MutableIntState,
    hintedArrowId: MutableState<Int?>,
    flyProgress: Animatable<Float, AnimationVector1D>,
    onArrowEscaped: () -> Unit,
    strings: UiStrings,
    shouldOfferMatchBonus: Boolean,
    clearedCount: MutableIntState,
    floatingRewardText: MutableState<String?>,
    matchBonusOffered: MutableState<Boolean>,
    bumpProgress: Animatable<Float, AnimationVector1D>,
    blockedArrowId: MutableState<Int?>,
    blockerHighlightId: MutableState<Int?>,
) {
    // The lambda runs once per completed tap, and detectTapGestures keeps suspending for as long
    // as this pointer input scope stays active.
    detectTapGestures { offset ->
        val cell = size.width.toFloat() / gridSize
        // With 100 px cells, x = 250 gives column 2, and a tap at the very edge (x = 800 gives 8)
        // is clamped back to column 7.
        val tx = (offset.x / cell).toInt().coerceIn(0, gridSize - 1)
        val ty = (offset.y / cell).toInt().coerceIn(0, gridSize - 1)

        // find returns the first matching piece in list order, so if two pieces ever covered one
        // cell the earlier one would be chosen.
        val arrow = activeArrows.value.find { piece->
            piece.cells.any { it.x == tx && it.y == ty }
        }

        if (arrow != null) {
            launchArrow(
                puzzle = puzzle,
                soundEnabled = soundEnabled,
                haptics = haptics,
                coroutineScope = coroutineScope,
                flyingOutId = flyingOutId,
                showPauseMenu = showPauseMenu,
                showWinDialog = showWinDialog,
                showMatchBonusDialog = showMatchBonusDialog,
                showOutOfChancesDialog = showOutOfChancesDialog,
                chancesLeft = chancesLeft,
                activeArrows = activeArrows,
                hintedArrowId = hintedArrowId,
                flyProgress = flyProgress,
                onArrowEscaped = onArrowEscaped,
                strings = strings,
                shouldOfferMatchBonus = shouldOfferMatchBonus,
                clearedCount = clearedCount,
                floatingRewardText = floatingRewardText,
                matchBonusOffered = matchBonusOffered,
                bumpProgress = bumpProgress,
                blockedArrowId = blockedArrowId,
                blockerHighlightId = blockerHighlightId,
                arrow = arrow,
            )
        }
    }
}
