package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.audio.SoundEffectManager
import com.example.game.ArrowLevel
import com.example.game.ArrowPiece
import com.example.game.ArrowPuzzleEngine
import com.example.ui.theme.ArenaBedCream
import com.example.ui.theme.ArenaFrameDark
import com.example.ui.theme.UiStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the game screen's private booster helpers and the board composable; every piece of game
 * state arrives as a MutableState or Animatable owned by the caller, so changes made here are seen
 * by whoever else holds the same objects.
 */
class GameScreenKt {

    /**
     * Checks the guard first, then routes the request through onTriggerRewardedAd with toastText
     * as the reward label. The booster is counted and the batch of count arrows started only when
     * that callback invokes the reward lambda. showMatchBonusDialog is consulted by the guard but
     * is not handed on to the batch.
     */
    private fun triggerClearBatch(
        onTriggerRewardedAd: (reward: String, onReward: () -> Unit) -> Unit,
        coroutineScope: CoroutineScope,
        puzzle: ArrowLevel,
        soundEnabled: Boolean,
        onArrowEscaped: () -> Unit,
        activeArrows: MutableState<List<ArrowPiece>>,
        flyProgress: Animatable<Float, AnimationVector1D>,
        flyingOutId: MutableState<Int?>,
        clearedCount: MutableIntState,
        showWinDialog: MutableState<Boolean>,
        showMatchBonusDialog: MutableState<Boolean>,
        onBoosterUsed: () -> Unit,
        count: Int,
        toastText: String
    ) {
        // Ignore the booster while an arrow is flying out, no arrows remain, or a dialog is visible.
        if (flyingOutId.value != null || activeArrows.value.isEmpty() || showMatchBonusDialog.value || showWinDialog.value) return
        // If onTriggerRewardedAd never calls this lambda, no booster is consumed and no state
        // changes.
        onTriggerRewardedAd(toastText) {
            // The booster is counted before the batch is launched, so it is recorded even if the
            // launched work is later cancelled.
            onBoosterUsed()
            // The batch runs in the caller-supplied coroutineScope, so cancelling that scope stops
            // it part way through.
            coroutineScope.launch {
                triggerClearBatchCoroutine(
                    count, puzzle, soundEnabled, onArrowEscaped, activeArrows,
                    flyProgress, flyingOutId, clearedCount, showWinDialog
                )
            }
        }
    }

    /**
     * Unlike the clear batch, no rewarded ad is involved and there is no guard for flying arrows
     * or open dialogs. Arrows are scanned in list order, so for [A blocked, B clear, C clear] only
     * B is hinted. If no arrow is clear, nothing happens: no sound, no booster use and no toast.
     */
    private fun triggerHint(
        activeArrows: MutableState<List<ArrowPiece>>,
        puzzle: ArrowLevel,
        soundEnabled: Boolean,
        strings: UiStrings,
        hintedArrowId: MutableState<Int?>,
        onBoosterUsed: () -> Unit,
        onShowToast: (String) -> Unit
    ) {
        // Highlight the first arrow that is already clear of obstacles.
        val readyArrow = activeArrows.value.firstOrNull {
            // The whole active list is passed in, so every remaining arrow counts as a possible
            // obstacle.
            ArrowPuzzleEngine.isClear(it, activeArrows.value, puzzle.gridSize)
        }

        if (readyArrow != null) {
            SoundEffectManager.playClick(soundEnabled)
            // The same hintedArrowId is read by both the pointer handler and the board drawing
            // below.
            hintedArrowId.value = readyArrow.id
            onBoosterUsed()
            onShowToast(strings.goldenArrowHintToast)
        }
    }

    /**
     * Declared on BoxWithConstraintsScope so that it can read maxWidth and maxHeight. A single
     * Canvas both draws the board and handles taps, and both paths share the same state objects.
     */
    @Composable
    private fun BoxWithConstraintsScope.ArrowBoardContent(
        puzzle: ArrowLevel,
        activeArrows: androidx.compose.runtime.MutableState<List<ArrowPiece>>,
        flyingOutId: androidx.compose.runtime.MutableState<Int?>,
        showPauseMenu: androidx.compose.runtime.MutableState<Boolean>,
        chancesLeft: MutableIntState,
        hintedArrowId: androidx.compose.runtime.MutableState<Int?>,
        soundEnabled: Boolean,
        haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
        coroutineScope: CoroutineScope,
        flyProgress: Animatable<Float, AnimationVector1D>,
        onArrowEscaped: () -> Unit,
        showWinDialog: androidx.compose.runtime.MutableState<Boolean>,
        showMatchBonusDialog: androidx.compose.runtime.MutableState<Boolean>,
        showOutOfChancesDialog: androidx.compose.runtime.MutableState<Boolean>,
        matchBonusOffered: androidx.compose.runtime.MutableState<Boolean>,
        shouldOfferMatchBonus: Boolean,
        clearedCount: MutableIntState,
        strings: UiStrings,
        floatingRewardText: androidx.compose.runtime.MutableState<String?>,
        blockedArrowId: androidx.compose.runtime.MutableState<Int?>,
        bumpProgress: Animatable<Float, AnimationVector1D>,
        blockerHighlightId: androidx.compose.runtime.MutableState<Int?>
    ) {
        // Square board fitted to the available space, capped at 368.dp.
        val boardSize = minOf(maxWidth, maxHeight, 368.dp)

        // The same gridSize feeds input handling and drawing, so touch cells and drawn cells line
        // up.
        val gridSize = puzzle.gridSize

        // Dark rounded frame around the board
        Box(
            modifier = Modifier
                .size(boardSize)
                .shadow(elevation = 10.dp, shape = RoundedCornerShape(26.dp))
                .clip(RoundedCornerShape(26.dp))
                .background(ArenaFrameDark)
                .border(3.dp, Color(0xFF28B8A8), RoundedCornerShape(26.dp))
                .padding(8.dp)
                // Cream inner bed holding the grid
                .clip(RoundedCornerShape(18.dp))
                .background(ArenaBedCream)
                .padding(8.dp)
                .testTag("arrow_puzzle_board"),
            contentAlignment = Alignment.TopStart
        ) {
            // The two 8.dp paddings leave the Canvas 32.dp smaller than the board, for example
            // 336.dp when boardSize is 368.dp. The pointerInput keys restart the handler whenever
            // the arrow list, the flying arrow, the pause flag or the remaining chances change, so
            // it never acts on stale copies of those values.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(
                        activeArrows.value, flyingOutId.value, showPauseMenu.value, chancesLeft.intValue
                    ) {
                        // The other state is passed as MutableState holders and not as plain
                        // values, so the handler can read and write them without being restarted.
                        handleArrowPointerInput(
                            gridSize, activeArrows, puzzle, soundEnabled, haptic, coroutineScope,
                            flyProgress, onArrowEscaped, showWinDialog, flyingOutId,
                            showPauseMenu, showMatchBonusDialog, showOutOfChancesDialog,
                            chancesLeft, hintedArrowId, strings, floatingRewardText,
                            matchBonusOffered, shouldOfferMatchBonus, clearedCount,
                            bumpProgress, blockedArrowId, blockerHighlightId
                        )
                    }
            ) {
                // The draw scope is passed as this. The animated progress values are read while
                // drawing, so each animation frame redraws the board.
                drawArrowBoard(
                    gridSize, flyProgress, bumpProgress, activeArrows, flyingOutId,
                    blockedArrowId, blockerHighlightId, hintedArrowId, this
                )
            }
        }
    }
}
