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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.audio.SoundEffectManager
import com.example.ui.components.GlossyPillButton
import com.example.ui.theme.UiStrings
import com.example.ui.theme.CoralPrimaryBorder
import com.example.ui.theme.CoralPrimaryBottom
import com.example.ui.theme.CoralPrimaryTop
import com.example.ui.theme.GlossyBlueBorder
import com.example.ui.theme.GlossyBlueBottom
import com.example.ui.theme.GlossyBlueTop
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.GlossyOrangeBorder
import com.example.ui.theme.GlossyOrangeBottom
import com.example.ui.theme.GlossyOrangeTop
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import com.example.ui.components.HeartIconBadge
import com.example.ui.theme.DarkInk
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.NunitoFontFamily
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.style.TextOverflow
import com.example.ui.components.GameRibbonDialog
import com.example.ui.theme.appStrings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import com.example.ui.components.ChestIconBadge
import com.example.ui.theme.CreamBorder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.RowScope
import kotlin.math.min

// Accessors that read and write the game play screen's state holders.

private fun getShowPauseMenu(showPauseMenu: MutableState<Boolean>) = showPauseMenu.value
private fun setShowPauseMenu(showPauseMenu: MutableState<Boolean>, value: Boolean) { showPauseMenu.value = value }
/**
 * List is read-only, so removing an arrow means building a new list and passing it to the setter
 * below, which replaces the whole value in one assignment.
 */
internal fun getActiveArrows(activeArrows: MutableState<List<ArrowPiece>>) = activeArrows.value
internal fun setActiveArrows(activeArrows: MutableState<List<ArrowPiece>>, value: List<ArrowPiece>) { activeArrows.value = value }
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
    activeArrows: MutableState<List<ArrowPiece>>,
    clearedCount: MutableIntState,
    chancesLeft: MutableIntState,
    flyingOutId: MutableState<Int?>,
    blockedArrowId: MutableState<Int?>,
    blockerHighlightId: MutableState<Int?>,
    hintedArrowId: MutableState<Int?>,
    showOutOfChancesDialog: MutableState<Boolean>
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

/*
 * Draws the pause menu's actions and turns each tap into writes on state holders that the caller
 * owns and shares with the running game. Every button first sets showPauseMenu to false, so the
 * menu closes no matter what the action does next. Restarting passes the level and all the game's
 * mutable holders to resetCurrentStage, which works on the caller's live state and not on copies.
 * Settings and home only hand control back through their callbacks, and all buttons except resume
 * play the click sound when soundEnabled is true.
 */
// Content of the game ribbon dialog: a column of four glossy pill buttons
// (resume, restart stage, settings, back home) shown in the pause menu.
@Composable
fun ColumnScope.GamePlayRibbonContent(
    strings: UiStrings,
    soundEnabled: Boolean,
    activeArrows: MutableState<List<ArrowPiece>>,
    puzzle: ArrowLevel,
    clearedCount: MutableIntState,
    chancesLeft: MutableIntState,
    flyingOutId: MutableState<Int?>,
    blockedArrowId: MutableState<Int?>,
    blockerHighlightId: MutableState<Int?>,
    hintedArrowId: MutableState<Int?>,
    showOutOfChancesDialog: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
    onBackHome: () -> Unit,
    showPauseMenu: MutableState<Boolean>
) {
    // The inner Column sets its own 10 dp gap and start alignment, so the buttons keep this
    // spacing whatever arrangement the enclosing column uses.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Resume only hides the menu and leaves the arrows, counters and ids as they were, so play
        // continues from where it paused; unlike the other three buttons, it plays no click sound.
        GlossyPillButton(
            text = strings.resume,
            topColor = GlossyGreenTop,
            bottomColor = GlossyGreenBottom,
            borderColor = GlossyGreenBorder,
            onClick = { showPauseMenu.value = false },
            height = 48.dp,
            fontSize = 18.sp
        )

        // The click sound plays and the menu closes before the reset; resetCurrentStage gets the
        // level and every state holder the screen reads, so arrows, cleared count, chances,
        // highlight ids and the out-of-chances flag can all be reset together.
        GlossyPillButton(
            text = strings.restartStage,
            topColor = GlossyBlueTop,
            bottomColor = GlossyBlueBottom,
            borderColor = GlossyBlueBorder,
            onClick = {
                SoundEffectManager.playClick(enabled = soundEnabled)
                showPauseMenu.value = false
                resetCurrentStage(
                    puzzle = puzzle,
                    activeArrows = activeArrows,
                    clearedCount = clearedCount,
                    chancesLeft = chancesLeft,
                    flyingOutId = flyingOutId,
                    blockedArrowId = blockedArrowId,
                    blockerHighlightId = blockerHighlightId,
                    hintedArrowId = hintedArrowId,
                    showOutOfChancesDialog = showOutOfChancesDialog
                )
            },
            height = 48.dp,
            fontSize = 18.sp
        )

        // The menu is hidden before onOpenSettings runs, so whatever that callback opens never
        // appears on top of the pause menu.
        GlossyPillButton(
            text = strings.settings,
            topColor = GlossyOrangeTop,
            bottomColor = GlossyOrangeBottom,
            borderColor = GlossyOrangeBorder,
            onClick = {
                SoundEffectManager.playClick(enabled = soundEnabled)
                showPauseMenu.value = false
                onOpenSettings()
            },
            height = 48.dp,
            fontSize = 18.sp
        )

        // Same order as settings: sound, then hide the menu, then hand control to onBackHome.
        GlossyPillButton(
            text = strings.backToHome,
            topColor = CoralPrimaryTop,
            bottomColor = CoralPrimaryBottom,
            borderColor = CoralPrimaryBorder,
            onClick = {
                SoundEffectManager.playClick(enabled = soundEnabled)
                showPauseMenu.value = false
                onBackHome()
            },
            height = 48.dp,
            fontSize = 18.sp
        )
    }
}

/*
 * Helper pieces for the game screen's dialogs: the bodies of the out-of-chances and energy-empty
 * dialogs, plus click handlers for claiming a match bonus and collecting a level-win reward. Every
 * piece receives the dialog's visibility flag as a caller-owned MutableState and hides the dialog
 * by setting that flag to false. Results go back through caller callbacks rather than through
 * state kept here. Rewarded-ad paths pass a label and a lambda to onTriggerRewardedAd, and their
 * state changes happen only inside that lambda.
 */
/**
 * Body of the out-of-chances dialog: a rewarded ad restores 3 chances,
 * the link below closes the dialog and returns home.
 */
@Composable
internal fun ColumnScope.outOfChancesContent(
    strings: UiStrings,
    level: Int,
    onTriggerRewardedAd: (String, () -> Unit) -> Unit,
    chancesLeft: MutableIntState,
    showOutOfChancesDialog: MutableState<Boolean>,
    onBackHome: () -> Unit
) {
    HeartIconBadge(modifier = Modifier.size(56.dp))
    Spacer(Modifier.height(10.dp))
    Text(
        text = strings.outOfChancesBodyFmt(level),
        color = DarkInk,
        fontSize = 14.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = NunitoFontFamily,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(18.dp))
    GlossyPillButton(
        text = strings.restore3Chances,
        topColor = GlossyGreenTop,
        bottomColor = GlossyGreenBottom,
        borderColor = GlossyGreenBorder,
        onClick = {
            onTriggerRewardedAd(strings.restore3Chances) {
                // Chances are set to exactly 3, not increased by 3, so any earlier value is
                // replaced.
                chancesLeft.intValue = 3
                showOutOfChancesDialog.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(0.78f),
        height = 50.dp,
        fontSize = 18.sp,
        showShine = true
    )
    Spacer(Modifier.height(10.dp))
    Text(
        text = strings.backHomeLink,
        color = MutedSlateText,
        fontSize = 14.sp,
        fontFamily = DisplayBubbleFontFamily,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier
            .clickable {
                // The dialog is hidden first, so its flag is already false when onBackHome runs.
                showOutOfChancesDialog.value = false
                onBackHome()
            }
            .padding(horizontal = 16.dp, vertical = 6.dp)
    )
}

/**
 * Hides the match-bonus dialog, then forwards the three amounts unchanged, in the order cash,
 * diamonds, tickets.
 */
internal fun claimMatchBonus(
    onClaimMatchBonus: (Double, Int, Int) -> Unit,
    matchBonusCash: Double,
    matchBonusDiamonds: Int,
    matchBonusTickets: Int,
    showMatchBonusDialog: MutableState<Boolean>
) {
    showMatchBonusDialog.value = false
    onClaimMatchBonus(matchBonusCash, matchBonusDiamonds, matchBonusTickets)
}

/** Shows a rewarded ad and, once rewarded, completes the level with the multiplied reward. */
internal fun winRewardedClick(
    onTriggerRewardedAd: (String, () -> Unit) -> Unit,
    strings: UiStrings,
    level: Int,
    soundEnabled: Boolean,
    onLevelCompleted: (Double, Int, Boolean) -> Unit,
    baseLevelCash: Double,
    energy: Int,
    showWinDialog: MutableState<Boolean>,
    capturedMultiplier: Int
) {
    // The ad label is the multiplier, then "x ", then the level label. For example, a multiplier
    // of 3 gives "3x " followed by whatever levelLabelFmt(level) returns.
    onTriggerRewardedAd("${capturedMultiplier}x ${strings.levelLabelFmt(level)}") {
        // The sound, the close and the completion run only inside the reward lambda. The
        // multiplier used is the capturedMultiplier value passed to this function.
        SoundEffectManager.playCoinReward(soundEnabled)
        showWinDialog.value = false
        // The third argument is true only when energy is above zero. Zero or a negative value
        // passes false.
        onLevelCompleted(baseLevelCash, capturedMultiplier, energy > 0)
    }
}

/**
 * This is the no-ad path. It follows the same steps as the rewarded path but always passes a
 * multiplier of 1.
 */
internal fun collectWinRewardBase(
    soundEnabled: Boolean,
    onLevelCompleted: (Double, Int, Boolean) -> Unit,
    baseLevelCash: Double,
    energy: Int,
    showWinDialog: MutableState<Boolean>
) {
    SoundEffectManager.playCoinReward(soundEnabled)
    showWinDialog.value = false
    onLevelCompleted(baseLevelCash, 1, energy > 0)
}

/** Body of the energy-empty dialog: closes itself and offers a rewarded ad to refill energy. */
@Composable
internal fun ColumnScope.energyEmptyContent(
    strings: UiStrings,
    onTriggerRewardedAd: (String, () -> Unit) -> Unit,
    showEnergyEmptyDialog: MutableState<Boolean>
) {
    HeartIconBadge(modifier = Modifier.size(56.dp))
    Spacer(Modifier.height(10.dp))
    Text(
        text = strings.refillEnergyPlayBody,
        color = DarkInk,
        fontSize = 14.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = NunitoFontFamily,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(16.dp))
    // The reward lambda given to onTriggerRewardedAd is empty, so this button itself changes no
    // energy value. Any refill must come from the onTriggerRewardedAd callback.
    GlossyPillButton(
        text = strings.refillEnergy,
        topColor = GlossyBlueTop,
        bottomColor = GlossyBlueBottom,
        borderColor = GlossyBlueBorder,
        onClick = {
            showEnergyEmptyDialog.value = false
            onTriggerRewardedAd(strings.refillEnergy) {}
        },
        modifier = Modifier.fillMaxWidth(0.78f),
        height = 50.dp,
        fontSize = 17.sp,
        showShine = true
    )
}

/*
 * Draws a clickable booster tile in Compose: a 48dp teal rounded row holding caller-supplied
 * leading content and a one-line label, with an optional ad badge over its top-right corner. The
 * outer Box stacks the badge over the row, so the badge can overlap the row's edge. All state
 * arrives through parameters, and the tile keeps nothing between recompositions.
 */
/**
 * Private, so only this file can use it; the click callback fires for taps anywhere inside the
 * outer box.
 */
@Composable
internal fun BoosterImageTile(
    // Label shown next to the leading content inside the tile.
    label: String,
    // Drives the Ad badge overlay at the tile's top-right.
    showAdBadge: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    // Leading composable inside the tile, defined by the caller.
    badgeContent: @Composable () -> Unit,
) {
    // Clickable comes before padding, so the 2dp margin is part of the tap area; the minimum
    // interactive size keeps the touch target large enough even if the caller's modifier is
    // smaller.
    Box(modifier = modifier.minimumInteractiveComponentSize().clickable { onClick() }.padding(2.dp), contentAlignment = Alignment.TopStart) {
        // Modifier order matters: shadow before clip keeps the shadow outside the rounded shape,
        // clip before background rounds the gradient, and the border is drawn over the gradient.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .shadow(4.dp, RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp))
                    // 0xFF19757D → 0xFF0E4A50 teal gradient with a light teal border.
                    .background(Brush.verticalGradient(listOf(Color(0xFF19757D), Color(0xFF0E4A50)))).border(1.5.dp, Color(0xFF4CE5D3), RoundedCornerShape(16.dp)).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Called before the spacer and label, so it sits left of the text, and the centered
            // arrangement centers the pair.
            badgeContent()
            Spacer(modifier = Modifier.width(5.dp))
            // Single-line label in the display bubble font.
            Text(text = label, color = Color.White, fontSize = 13.sp, fontFamily = DisplayBubbleFontFamily, maxLines = 1)
        }
        // Ad badge: a video-camera glyph on a small coral pill at the top-right corner.
        if (showAdBadge) {
            // The offset moves the badge 3dp right and 4dp up past the corner without changing the
            // outer box's measured size.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 3.dp, y = (-4).dp)
                        .size(20.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(CoralPrimaryBottom)
                        .border(1.5.dp, Color.White, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The "Ad" content description lets screen readers announce the badge; the 11dp
                // icon stays centered within the 20dp pill.
                Icon(
                    imageVector = Icons.Default.Videocam,
                    contentDescription = "Ad",
                    modifier = Modifier.size(11.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/** Ribbon dialog offering the match bonus rewards; dismissing it counts as giving up. */
@Composable
internal fun MatchBonusRibbonDialog(
    cashReward: Double,
    diamondReward: Int,
    ticketReward: Int = 0,
    onGetBonus: () -> Unit,
    onGiveUp: () -> Unit
) {
    val strings = appStrings()
    GameRibbonDialog(
        title = strings.dashBonusTitle,
        onDismiss = onGiveUp
    ) {
        MatchBonusRibbonDialogContent(strings, cashReward, diamondReward, ticketReward, onGetBonus, onGiveUp)
    }
}

/*
 * Shows a level-complete dialog in which a needle sweeps across a multiplier strip until the
 * player taps it, then settles on a randomly weighted bonus multiplier and reports it through
 * onGetBonus. While unlocked, an infinite transition drives the needle. After a tap, a separate
 * Animatable takes over from the same position, and both the strip and the multiplier label read
 * the single sweepFraction value. The base cash and bonus energy rows are display-only, and the
 * bottom button calls onMiniClaim without going through the needle.
 */
// Level-complete dialog with a sweeping multiplier needle; tapping locks the needle
// and awards a weighted bonus multiplier.
@Composable
internal fun LevelCompleteCelebrationDialog(
    level: Int,
    baseCash: Double,
    energyAfterStage: Int,
    onGetBonus: (Int) -> Unit,
    onMiniClaim: () -> Unit
) {
    val strings = appStrings()
    val scope = rememberCoroutineScope()

    val infiniteTransition = rememberInfiniteTransition(label = "multiplier_needle")
    // The value moves linearly from 0.04 to 0.96 and back, taking 1050 ms each way, so the needle
    // never touches the strip's ends. Both extremes sit in the x4 zone.
    val fillFraction = infiniteTransition.animateFloat(
        initialValue = 0.04f,
        targetValue = 0.96f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1050, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "needle_fraction"
    )
    // Nothing sets this back to false. A second tap is blocked twice over: by the early return in
    // the handler and by enabled being false on the strip.
    val isNeedleLocked = remember { mutableStateOf(false) }
    // The starting 0.5 is replaced by snapTo with the tapped fraction as soon as the tap is
    // handled.
    val lockedNeedleAnim = remember { Animatable(0.5f) }
    val sweepFraction = if (isNeedleLocked.value) lockedNeedleAnim.value else fillFraction.value

    // While the needle sweeps, this label changes continuously. Once locked, it shows the awarded
    // multiplier, because every target fraction lies inside its own zone.
    val currentMultiplier = multiplierForFraction(sweepFraction)
    GameRibbonDialog(
        title = strings.levelCompleteTitle,
        onDismiss = {},
        subtitle = strings.levelLabelFmt(level)
    ) {
        LevelCompleteCelebrationDialogContent(
            sweepFraction = fillFraction, coroutineScope = scope, lockedNeedleAnim = lockedNeedleAnim,
            onGetBonus = onGetBonus, energyAfterStage = energyAfterStage, strings = strings, baseCash = baseCash,
            onMiniClaim = onMiniClaim, currentMultiplier = currentMultiplier, activeNeedleFraction = sweepFraction,
            isLocking = isNeedleLocked
        )
    }
}

// The zones are symmetric about 0.5: x4 below 0.17, x6 below 0.34, x10 up to and including
// 0.66, x6 up to 0.83, then x4. For example, 0.34 gives 10, 0.17 gives 6, and 0.9 gives 4.
private fun multiplierForFraction(f: Float): Int = when {
    f < 0.17f -> 4
    f < 0.34f -> 6
    f <= 0.66f -> 10
    f <= 0.83f -> 6
    else -> 4
}

// The tapped zone only gives a chance at its multiplier; otherwise the needle
// slides to a lower zone on the same side before the bonus is claimed.
internal fun handleWeightedBonusTap(
    coroutineScope: CoroutineScope,
    isLocking: MutableState<Boolean>,
    sweepFraction: State<Float>,
    lockedNeedleAnim: Animatable<Float, AnimationVector1D>,
    onGetBonus: (Int) -> Unit
) {
    if (isLocking.value) return
    val netFrac = sweepFraction.value
    val tappedMult = multiplierForFraction(netFrac)
    // The roll is uniform over 0 to 99. A x10 tap keeps 10 with 15 percent odds, drops to 6
    // with 35 percent and drops to 4 with 50 percent. A x6 tap keeps 6 with 35 percent odds,
    // and x4 always stays 4.
    val roll = (Random.nextInt(100))
    val targetMult = when (tappedMult) {
        10 -> if (roll < 15) 10 else if (roll < 50) 6 else 4
        6 -> if (roll < 35) 6 else 4
        else -> 4
    }
    // Each target is the centre of a lower zone on the side that was tapped. For example, a
    // tap at 0.6 whose roll lands on 6 slides to 0.745. The else branch only runs when the
    // multiplier is unchanged, so the needle stays where it was tapped.
    val targetFrac = when (targetMult) {
        4 -> if (netFrac <= 0.5f) 0.085f else 0.915f
        6 -> if (netFrac <= 0.5f) 0.255f else 0.745f
        else -> netFrac
    }
    // Setting the flag first hands sweepFraction over to lockedNeedleAnim. Snapping it to
    // netFrac then freezes the needle at the tapped spot without a jump.
    coroutineScope.launch {
        isLocking.value = true
        lockedNeedleAnim.snapTo(netFrac)
        // An unchanged multiplier is reported after a 70 ms pause. A changed one first slides
        // for 220 ms and then holds for 160 ms so the player sees where the needle lands.
        if (targetMult == tappedMult) {
            delay(70)
            onGetBonus(targetMult)
        } else {
            lockedNeedleAnim.animateTo(targetFrac, tween(220))
            delay(160)
            onGetBonus(targetMult)
        }
    }
}

/*
 * Builds the body of a level-complete dialog: a reward badge and amount, a five-block multiplier
 * strip with a triangle needle drawn over it, a bonus button and a mini-claim link. The caller
 * owns all state. activeNeedleFraction places the needle, currentMultiplier and baseCash give the
 * amounts shown, and isLocking turns both actions on or off. Tapping the bonus button runs the
 * lambda from getBonusAction. It reads sweepFraction once, sets isLocking to true, snaps
 * lockedNeedleAnim to that value in a coroutine, and then passes the value to onGetBonus.
 */
// Content of the level-complete celebration dialog: the reward badge, the multiplier
// zones with the needle canvas, and the bonus and mini-claim buttons.
// MultiplierZone and ArrowVictoryMosaic are declared elsewhere in this file.
@Composable
private fun ColumnScope.LevelCompleteCelebrationDialogContent(
    sweepFraction: State<Float>,
    coroutineScope: CoroutineScope,
    lockedNeedleAnim: Animatable<Float, AnimationVector1D>,
    onGetBonus: (Int) -> Unit,
    energyAfterStage: Int,
    strings: UiStrings,
    baseCash: Double,
    onMiniClaim: () -> Unit,
    currentMultiplier: Int,
    activeNeedleFraction: Float,
    isLocking: MutableState<Boolean>
) {
    // Custom arrow mosaic victory clip art sign
    ArrowVictoryMosaic(modifier = Modifier.size(width = 176.dp, height = 136.dp).padding(vertical = 2.dp))
    // The fixed-size mosaic above and this spacer set the vertical gap before the rounded reward
    // panel.
    Spacer(modifier = Modifier.height(12.dp))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFFE5C49E))
            .border(1.5.dp, CreamBorder, RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ChestIconBadge(modifier = Modifier.size(66.dp))
        Spacer(modifier = Modifier.height(4.dp))
        // Locale.US makes the decimal separator a dot whatever the device locale, so a baseCash of
        // 12.5 is passed as "12.50" to the format string.
        Text(
            text = strings.baseRewardFmt(String.format(Locale.US, "%.2f", baseCash)),
            color = DarkInk,
            fontSize = 13.sp,
            fontFamily = DisplayBubbleFontFamily
        )
        Spacer(modifier = Modifier.height(8.dp))
        // 5-Grid needle blocks container with coordinate mapping to active needle
        Box(modifier = Modifier.fillMaxWidth().height(46.dp), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .align(Alignment.TopCenter)
                    .clip(RoundedCornerShape(15.dp))
                    .border(2.5.dp, GlossyOrangeBottom, RoundedCornerShape(15.dp))
            ) {
                // The four 0.17f arguments and the middle block's 0.32f weight add up to exactly
                // 1.0.
                MultiplierZone("4x", Color(0xFFD9261C), 0.17f)
                MultiplierZone("6x", Color(0xFFF3A722), 0.17f)
                // Middle jackpot "10x" grid block
                Box(
                    modifier = Modifier
                        .weight(0.32f)
                        .fillMaxHeight()
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color(0xFF20DB74), Color(0xFF2CB5E8), Color(0xFF1A84B8))
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The middle label is a literal and does not depend on currentMultiplier, so
                    // it stays "10x" even when the text below shows another multiplier.
                    Text(
                        text = "10x",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontFamily = DisplayBubbleFontFamily
                    )
                }
                MultiplierZone("6x", Color(0xFFF3A722), 0.17f)
                MultiplierZone("4x", Color(0xFFD9261C), 0.17f)
            }
            // Sliding needle triangle pointer below the grid blocks
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .align(Alignment.BottomCenter)
            ) {
                val width = size.width
                // The needle x position is a plain fraction of the canvas width, and the canvas
                // spans the same full width as the strip. For example, a fraction of 0.5 on a
                // 300px canvas puts the apex at 150px.
                val pathX = width * activeNeedleFraction
                // Dark needle red pointer
                val path = Path().apply {
                    // The apex sits at the top edge, pointing up at the strip. The base runs along
                    // the bottom edge, 20dp wide and centred on pathX. At a fraction of 0 or 1,
                    // half the base lies outside the canvas width.
                    moveTo(pathX, 0f)
                    lineTo(pathX - 10.dp.toPx(), size.height)
                    lineTo(pathX + 10.dp.toPx(), size.height)
                    close()
                }
                drawPath(path, Color(0xFFD9261C))
                // The fill is drawn first so the dark outline stroke lands on top of it. The round
                // join softens the three corners.
                drawPath(path, Color(0xFF5A0A06), style = Stroke(width = 1.8.dp.toPx(), join = StrokeJoin.Round))
            }
        }
        
        Spacer(modifier = Modifier.height(6.dp))
        // An Int times a Double gives a Double. For example, a multiplier of 6 and baseCash of
        // 12.5 produce "75.00".
        Text(
            text = strings.multiplierBonusFmt(currentMultiplier, String.format(Locale.US, "%.2f", currentMultiplier * baseCash)),
            color = DarkInk,
            fontSize = 14.sp,
            fontFamily = DisplayBubbleFontFamily
        )
    }
    Spacer(modifier = Modifier.height(18.dp))
    // isLocking is read during composition, so setting it to true in the click lambda recomposes
    // this content and disables the button.
    val bonusTapEnabled = !isLocking.value
    // isLocking is not a key here. The remembered lambda keeps the MutableState instance it was
    // built with until one of the four listed keys changes.
    val getBonusClick = remember(
        sweepFraction,
        coroutineScope,
        lockedNeedleAnim,
        onGetBonus
    ) {
        levelCompleteBonusTap(coroutineScope, isLocking, sweepFraction, lockedNeedleAnim, onGetBonus)
    }
    // Clip comes before clickable, so the press ripple stays inside the rounded 27dp shape.
    Row(
        modifier = Modifier
            .fillMaxWidth(0.78f)
            .height(54.dp)
            .shadow(6.dp, RoundedCornerShape(27.dp))
            .clip(RoundedCornerShape(27.dp))
            .background(
                Brush.verticalGradient(
                    colors = listOf(GlossyGreenTop, GlossyGreenBottom)
                )
            )
            .border(2.dp, GlossyGreenBorder, RoundedCornerShape(27.dp))
            .clickable(enabled = bonusTapEnabled, onClick = getBonusClick)
            .testTag("win_get_bonus_button"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = Icons.Default.Videocam, contentDescription = "Watch Ad", modifier = Modifier.size(26.dp), tint = Color.White)
        Spacer(modifier = Modifier.width(10.dp))
        Text(text = strings.getBonus, color = Color.White, fontSize = 20.sp, fontFamily = DisplayBubbleFontFamily)
    }
    Spacer(modifier = Modifier.height(12.dp))
    // A positive energyAfterStage shows the claim text with the formatted base amount. Zero or a
    // negative value shows the home label instead. In both cases the link is disabled while
    // isLocking is true.
    Text(
        text = if (energyAfterStage > 0) strings.miniClaimFmt(String.format(Locale.US, "%.2f", baseCash)) else strings.miniClaimHome,
        modifier = Modifier
            .clickable(enabled = !isLocking.value, onClick = onMiniClaim)
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("win_mini_claim_button"),
        color = MutedSlateText,
        fontSize = 13.5.sp,
        fontFamily = DisplayBubbleFontFamily,
        textDecoration = TextDecoration.Underline
    )
}

/**
 * The returned lambda reads sweepFraction.value when it is invoked, not when it is created, so
 * each tap captures the needle's position at that moment. isLocking is set before the coroutine is
 * launched, so the disabled state applies on the next recomposition even if the coroutine has not
 * run yet.
 */
private fun getBonusAction(
    coroutineScope: CoroutineScope,
    isLocking: MutableState<Boolean>,
    sweepFraction: State<Float>,
    lockedNeedleAnim: Animatable<Float, AnimationVector1D>,
    onGetBonus: (Float) -> Unit
): () -> Unit =
    {
        // Freeze the needle at the current sweep position and hand the locked position on
        val finalPos = sweepFraction.value
        isLocking.value = true
        coroutineScope.launch {
            // snapTo suspends, which is why it runs inside the launched coroutine. It jumps
            // straight to the value without animating and stops any animation already running on
            // lockedNeedleAnim.
            lockedNeedleAnim.snapTo(finalPos)
            // This runs only after the snap has finished, so the callback sees the needle already
            // frozen at the value it receives.
            onGetBonus(finalPos)
        }
    }

/*
 * Renders two pieces of a game screen in Compose: a weighted, full-height colored zone with a
 * centered white label for use inside a Row, and a canvas mosaic that paints a character grid as
 * shaded square tiles. The mosaic keeps its pattern across recompositions with remember and
 * recomputes tile geometry from the canvas size on every draw.
 */
/**
 * The zone's width is its weight's share of the summed sibling weights, so weights 1 and 3 give
 * 25% and 75% of the row.
 */
@Composable
private fun RowScope.MultiplierZone(label: String, bgColor: Color, weightVal: Float) {
    Box(
        modifier = Modifier.weight(weightVal).fillMaxHeight().background(bgColor),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontSize = 13.5.sp, fontFamily = DisplayBubbleFontFamily)
    }
}

/** Pixel-art arrow drawn from rounded square tiles, each shaded with a vertical gradient from a lighter top to its base color. */
@Composable
private fun ArrowVictoryMosaic(modifier: Modifier = Modifier) {
    // D = dark outline, G = mid green, L = light green highlight, W = near-white top face
    val pattern = remember {
        // Columns are counted from the first row, so every row must have the same length, or
        // indexing a shorter row throws.
        listOf(
            ".....D.....",
            "....DGD....",
            "...DGWGD...",
            "..DGGWGGD..",
            ".DGGLLLGGD.",
            "DDDGLLLGDDD",
            "...DGWGD...",
            "...DGWGD...",
            "...DDDDD..."
        )
    }
    Canvas(modifier) {
        val rows = pattern.size
        val cols = pattern[0].length
        val cellW = size.width / cols
        val cellH = size.height / rows
        // Using the smaller cell side keeps tiles square, and the offsets centre the grid; a
        // 220×90 canvas gives tile 10, xOffset 55, yOffset 0.
        val tile = min(cellW, cellH)          // keep tiles square
        val xOffset = (size.width - tile * cols) / 2f
        val yOffset = (size.height - tile * rows) / 2f
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val ch = pattern[r][c]
                // A dot leaves an empty gap in the grid.
                if (ch == '.') continue
                // Any letter other than D, G or L, including W, falls to the near-white case.
                val base = when (ch) {
                    'D' -> Color(0xFF393B40)          // dark outline
                    'G' -> Color(0xFF28B557)          // mid green
                    'L' -> Color(0xFF8BE231)          // light green highlight
                    else -> Color(0xFFF6F9F8)          // near-white top face
                }
                val topLight = when (ch) {
                    'D' -> Color(0xFF565A62)
                    'G' -> Color(0xFF4BE07A)
                    'L' -> Color(0xFFB3FA5B)
                    else -> Color.White
                }
                // With tile 10, pad is 0.8 and side is 8.4, leaving gaps between tiles.
                val pad = tile * 0.08f
                val left = xOffset + c * tile + pad
                val top = yOffset + r * tile + pad
                val side = tile - 2f * pad
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(topLight, base)),
                    topLeft = Offset(left, top),
                    size = Size(side, side),
                    cornerRadius = CornerRadius(tile * 0.28f),
                )
            }
        }
    }
}
