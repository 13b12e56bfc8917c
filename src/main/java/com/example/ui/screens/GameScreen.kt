/*
 * Wraps Compose state holders in plain get and set functions that each take the holder as a
 * parameter, so no state lives in this file itself: callers own the holders and pass them in. Each
 * write assigns the holder's value or intValue, which Compose tracks as a state change for readers
 * of that holder. The reset function at the end combines eight of the setters to put one stage
 * back to its starting values. The internal accessors can be called from elsewhere in the module,
 * while the private ones serve only this file.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.game.ArrowLevel
import com.example.game.ArrowPiece

// Accessors that read and write the game play screen's state holders.

private fun getShowPauseMenu(showPauseMenu: MutableState<Boolean>) = showPauseMenu.value
private fun setShowPauseMenu(showPauseMenu: MutableState<Boolean>, value: Boolean) { showPauseMenu.value = value }
/**
 * List is read-only, so removing an arrow means building a new list and passing it to the setter
 * below, which replaces the whole value in one assignment.
 */
internal fun getActiveArrows(activeArrows: androidx.compose.runtime.MutableState<List<ArrowPiece>>) = activeArrows.value
internal fun setActiveArrows(activeArrows: androidx.compose.runtime.MutableState<List<ArrowPiece>>, value: List<ArrowPiece>) { activeArrows.value = value }
/**
 * Reads and writes go through intValue, the unboxed Int accessor of MutableIntState.
 */
internal fun getClearedCount(clearedCount: MutableIntState) = clearedCount.intValue
internal fun setClearedCount(clearedCount: MutableIntState, value: Int) { clearedCount.intValue = value }
private fun getChancesLeft(chancesLeft: MutableIntState) = chancesLeft.intValue
private fun setChancesLeft(chancesLeft: MutableIntState, value: Int) { chancesLeft.intValue = value }
/**
 * In the id holders from here on, null means no arrow currently has that role, and the getters
 * return null in that case.
 */
private fun getFlyingOutId(flyingOutId: MutableState<Int?>) = flyingOutId.value
internal fun setFlyingOutId(flyingOutId: MutableState<Int?>, value: Int?) { flyingOutId.value = value }
private fun getBlockedArrowId(blockedArrowId: MutableState<Int?>) = blockedArrowId.value
private fun setBlockedArrowId(blockedArrowId: MutableState<Int?>, value: Int?) { blockedArrowId.value = value }
private fun getBlockerHighlightId(blockerHighlightId: MutableState<Int?>) = blockerHighlightId.value
private fun setBlockerHighlightId(blockerHighlightId: MutableState<Int?>, value: Int?) { blockerHighlightId.value = value }
private fun getHintedArrowId(hintedArrowId: MutableState<Int?>) = hintedArrowId.value
private fun setHintedArrowId(hintedArrowId: MutableState<Int?>, value: Int?) { hintedArrowId.value = value }
private fun getShowWinDialog(showWinDialog: MutableState<Boolean>) = showWinDialog.value
internal fun setShowWinDialog(showWinDialog: MutableState<Boolean>, value: Boolean) { showWinDialog.value = value }
private fun getShowMatchBonusDialog(showMatchBonusDialog: MutableState<Boolean>) = showMatchBonusDialog.value
private fun setShowMatchBonusDialog(showMatchBonusDialog: MutableState<Boolean>, value: Boolean) { showMatchBonusDialog.value = value }
private fun getMatchBonusOffered(matchBonusOffered: MutableState<Boolean>) = matchBonusOffered.value
private fun setMatchBonusOffered(matchBonusOffered: MutableState<Boolean>, value: Boolean) { matchBonusOffered.value = value }
private fun getShowOutOfChancesDialog(showOutOfChancesDialog: MutableState<Boolean>) = showOutOfChancesDialog.value
private fun setShowOutOfChancesDialog(showOutOfChancesDialog: MutableState<Boolean>, value: Boolean) { showOutOfChancesDialog.value = value }
private fun getShowEnergyEmptyDialog(showEnergyEmptyDialog: MutableState<Boolean>) = showEnergyEmptyDialog.value
private fun setShowEnergyEmptyDialog(showEnergyEmptyDialog: MutableState<Boolean>, value: Boolean) { showEnergyEmptyDialog.value = value }
private fun getFloatingRewardText(floatingRewardText: MutableState<String>) = floatingRewardText.value
private fun setFloatingRewardText(floatingRewardText: MutableState<String>, value: String) { floatingRewardText.value = value }

// Restores the stage to its start: all arrows back, three chances, no highlights or dialog.
private fun resetCurrentStage(
    puzzle: ArrowLevel,
    activeArrows: androidx.compose.runtime.MutableState<List<ArrowPiece>>,
    clearedCount: MutableIntState,
    chancesLeft: MutableIntState,
    flyingOutId: androidx.compose.runtime.MutableState<Int?>,
    blockedArrowId: androidx.compose.runtime.MutableState<Int?>,
    blockerHighlightId: androidx.compose.runtime.MutableState<Int?>,
    hintedArrowId: androidx.compose.runtime.MutableState<Int?>,
    showOutOfChancesDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    // Puts back the level's full arrow list so every arrow in puzzle is active again, which
    // matches the cleared count of zero set next.
    setActiveArrows(activeArrows, puzzle.arrows)
    setClearedCount(clearedCount, 0)
    // The chance count is always reset to 3, whatever the level; for example, a player who has
    // used all chances gets 3 back.
    setChancesLeft(chancesLeft, 3)
    // Clearing all four id holders means no flying, blocked, blocker or hinted marker from the
    // previous attempt stays on the board.
    setFlyingOutId(flyingOutId, null)
    setBlockedArrowId(blockedArrowId, null)
    setBlockerHighlightId(blockerHighlightId, null)
    setHintedArrowId(hintedArrowId, null)
    // Only the out-of-chances dialog is closed; this reset leaves the pause, win, match bonus and
    // energy dialogs and the floating reward text as they are.
    setShowOutOfChancesDialog(showOutOfChancesDialog, false)
}
