/*
 * Builds the in-level play screen for the arrow puzzle: a header with a pause button, level chip
 * and currency pills, an escape-progress panel with three chance hearts, the board, a booster bar
 * and several modal dialogs. The puzzle and its rewards are derived once per level through
 * remember(level). Play state lives in state holders created here and passed to helper functions
 * such as gameBoardContent, triggerClearBatch, triggerHint and the dialog content builders. The
 * header reads those same holders, so a change made through them recomposes the counter,
 * percentage, bar and hearts. Dialogs appear by flipping boolean flags, and results leave the
 * screen only through the callback parameters.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.audio.SoundEffectManager
import com.example.game.ArrowPuzzleEngine
import com.example.ui.components.CurrencyPill
import com.example.ui.components.GameRibbonDialog
import com.example.ui.components.OutlinedGameText
import com.example.ui.theme.CoralPrimaryBorder
import com.example.ui.theme.CoralPrimaryBottom
import com.example.ui.theme.CoralPrimaryTop
import com.example.ui.theme.DiamondCyan
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyGoldTop
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.GlossyOrangeBottom
import com.example.ui.theme.GlossyOrangeTop
import com.example.ui.theme.HeartRed
import com.example.ui.theme.NunitoFontFamily
import com.example.ui.theme.appStrings
import java.util.Locale
import kotlin.random.Random
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.game.ArrowLevel
import com.example.game.ArrowPiece
import com.example.ui.theme.UiStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.input.pointer.pointerInput
import com.example.ui.theme.ArenaBedCream
import com.example.ui.theme.ArenaFrameDark
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.example.game.GridPos
import com.example.ui.theme.ArenaCellSlot
import com.example.ui.theme.ArrowColors
import com.example.ui.theme.CartoonOutline
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.text.style.TextDecoration
import com.example.ui.components.CashIconBadge
import com.example.ui.components.DiamondIconBadge
import com.example.ui.components.TicketIconBadge
import com.example.ui.theme.DarkInk
import com.example.ui.theme.GoldRing
import com.example.ui.theme.HeaderBlueTop
import com.example.ui.theme.MutedSlateText

/**
 * Takes the level and wallet figures as plain values and reports every outcome through callbacks.
 * Cash, diamonds and energy are only read here, so the caller must pass the new values for the
 * pills and dialogs to update.
 */
@Composable
fun GamePlayScreen(
    level: Int,
    money: Double,
    diamonds: Int,
    energy: Int,
    soundEnabled: Boolean,
    onBackHome: () -> Unit,
    onOpenSettings: () -> Unit,
    onArrowEscaped: () -> Unit,
    onLevelCompleted: (Double, Int, Boolean) -> Unit,
    onClaimMatchBonus: (Double, Int, Int) -> Unit,
    onTriggerRewardedAd: (String, () -> Unit) -> Unit,
    onBoosterUsed: () -> Unit,
    onShowMessage: (String) -> Unit
) {
    val strings = appStrings()
    // Keyed to nothing, so the pause flag survives a level change. Both the back handler and the
    // home button write it.
    val showPauseMenu = remember { mutableStateOf(false) }

    // Back toggles rather than only opening: a second back press while the pause menu is up closes
    // it again.
    BackHandler {
        showPauseMenu.value = !showPauseMenu.value
    }

    val haptics = LocalHapticFeedback.current
    // Composition-scoped scope handed to the board, clear-batch helpers and animations, so
    // coroutines started through it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Regenerated only when level changes; all per-level state below uses the same key, so a new
    // level starts from a fresh puzzle and fresh counters.
    val puzzle = remember(level) { ArrowPuzzleEngine.generateLevel(level) }
    // Seeded by level only, so the base reward is stable for a given level
    val baseLevelCash = remember(level) {
        (3000..4500).random(Random(level * 131L + 7L)) / 100.0
    }
    // nanoTime is added to the seed, so unlike baseLevelCash this value differs each time the
    // remember block reruns. The range 1500..4000 is inclusive, and dividing by 100.0 gives 15.00
    // to 40.00.
    val matchBonusCash = remember(level) {
        (1500..4000).random(Random(level * 313L + 19L + System.nanoTime())) / 100.0
    }
    // Inclusive range, so the diamond bonus is any whole number from 16 to 60.
    val matchBonusDiamonds = remember(level) {
        (16..60).random(Random(level * 509L + 3L + System.nanoTime()))
    }
    // Draws r in 0..99 and buckets it. Values 0..11 give 2 tickets (12%), 12..31 give 1 (20%), and
    // 32..99 give none (68%).
    val matchBonusTickets = remember(level) {
        val rng = Random(level * 701L + System.nanoTime())
        val r = rng.nextInt(100)
        when {
            r < 12 -> 2
            r < 32 -> 1
            else -> 0
        }
    }
    // The && short-circuits, so the 40% roll (values 0..39 of 100) is only drawn for puzzles of at
    // least four arrows. Smaller puzzles never offer the bonus.
    val shouldOfferMatchBonus = remember(level) {
        puzzle.arrows.size >= 4 && Random(level * 97L + System.nanoTime()).nextInt(100) < 40
    }

    // Active state
    val activeArrows = remember(level) { mutableStateOf(puzzle.arrows) }
    // Counts escaped arrows for this level. Its only readers in this function are the counter,
    // percentage and bar; the board and boosters receive it to change.
    val clearedCount = remember(level) { mutableIntStateOf(0) }
    // Starts at 3, matching the three hearts drawn below.
    val chancesLeft = remember(level) { mutableIntStateOf(3) }
    // These nullable ids hold at most one arrow each: the one flying out, the blocked one, the
    // blocker being highlighted and the hinted one. Null means none.
    val flyingOutId = remember(level) { mutableStateOf<Int?>(null) }
    val blockedArrowId = remember(level) { mutableStateOf<Int?>(null) }
    // When non-null, the hint line switches to the blocked message in a red tone.
    val blockerHighlightId = remember(level) { mutableStateOf<Int?>(null) }
    val hintedArrowId = remember(level) { mutableStateOf<Int?>(null) }
    val showWinDialog = remember(level) { mutableStateOf(false) }
    val showMatchBonusDialog = remember(level) { mutableStateOf(false) }
    // Passed to the board together with shouldOfferMatchBonus.
    val matchBonusOffered = remember(level) { mutableStateOf(false) }
    val showOutOfChancesDialog = remember(level) { mutableStateOf(false) }
    // Not keyed to level, unlike the dialog flags above, so it persists across levels.
    val showEnergyEmptyDialog = remember { mutableStateOf(false) }
    // Null means no reward text; non-null fades in the reward label and hides the tap hint.
    val floatingRewardText = remember { mutableStateOf<String?>(null) }

    // Shared animation progress for arrows flying out. It is handed to both the board and the
    // clear-batch boosters, and it is not reset by a level change.
    val flyProgress = remember { Animatable(0f) }
    // Progress for the bump animation, given only to the board along with the blocked and blocker
    // ids.
    val bumpProgress = remember { Animatable(0f) }

    // Clamped to 1 so an empty puzzle divides by 1 instead of 0, giving a 0% ratio.
    val totalArrows = puzzle.arrows.size.coerceAtLeast(1)
    // Clamped to 0..1 so a count above the total cannot overfill the bar. For example, 3 cleared
    // of 8 gives 0.375.
    val escapeRatio = (clearedCount.intValue.toFloat() / totalArrows).coerceIn(0f, 1f)
    // toInt truncates, so 0.375 shows as 37% and 0.999 as 99%. 100% appears only when every arrow
    // is cleared.
    val escapePercent = (escapeRatio * 100).toInt()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF0A474D),
                        Color(0xFF106A6C),
                        Color(0xFF0B3E44)
                    )
                )
            )
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Home 3D Glossy Button, opens the pause menu
            Box(
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .size(42.dp)
                    .shadow(4.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Brush.verticalGradient(listOf(GlossyOrangeTop, GlossyOrangeBottom)))
                    .border(2.dp, Color.White, CircleShape)
                    .clickable {
                        // Sets the flag to true rather than toggling it, so tapping home while
                        // paused leaves the menu open.
                        SoundEffectManager.playClick(soundEnabled)
                        showPauseMenu.value = true
                    }
                    .testTag("game_home_button"),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Home,
                    contentDescription = "Pause & Menu",
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
                )
            }

            // Level Chip Display
            Box(
                modifier = Modifier
                    .shadow(3.dp, RoundedCornerShape(18.dp))
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.verticalGradient(listOf(GlossyGreenTop, GlossyGreenBottom)))
                    .border(2.dp, GlossyGreenBorder, RoundedCornerShape(18.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                OutlinedGameText(
                    text = "Lv.$level",
                    fontSize = 15.sp,
                    outlineColor = GlossyGreenBorder,
                    outlineWidth = 4f
                )
            }

            // Cash and diamond pills
            val cashText = if (money >= 1000.0) {
                // Values from 1000 up show in thousands with one decimal, for example 1234.5
                // becomes 1.2k. Locale.US keeps a dot as the separator.
                String.format(Locale.US, "%.1fk", money / 1000.0)
            } else {
                // Below 1000 the raw amount is shown with one decimal, for example 12 becomes
                // 12.0.
                String.format(Locale.US, "%.1f", money)
            }
            // Gets weight 1 against the diamond pill's 0.95, so the two pills share the row space
            // left after the button and level chip in roughly equal parts.
            CurrencyPill(
                "Rs$cashText",
                { Text("💵", fontSize = 14.sp) },
                Modifier.weight(1f).testTag("game_cash_pill"),
                false,
                true,
                null
            )
            // Diamonds from 1000 up are shown in thousands, for example 1500 becomes 1.5k. Smaller
            // counts appear as whole numbers.
            val dText = if (diamonds >= 1000) "Rs" + String.format(Locale.US, "%.1fk", diamonds / 1000.0) else "Rs$diamonds"
            CurrencyPill(
                dText,
                { Text("💎", fontSize = 14.sp) },
                Modifier.weight(0.95f).testTag("game_diamond_pill"),
                false,
                true,
                null
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Escape progress and remaining chances
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF072F35).copy(alpha = 0.88f))
                .border(1.5.dp, Color(0xFF28B8A8), RoundedCornerShape(18.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // The helper formats cleared and total counts. The total uses the clamped
                    // value, so an empty puzzle reads as 0 of 1.
                    Text(
                        text = strings.escapedCountFmt(clearedCount.intValue, totalArrows),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontFamily = DisplayBubbleFontFamily
                    )
                    Text(
                        text = "$escapePercent%",
                        color = GlossyGoldTop,
                        fontSize = 13.sp,
                        fontFamily = DisplayBubbleFontFamily
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(11.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF164A52))
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(escapeRatio.coerceAtLeast(0.05f))
                            .clip(RoundedCornerShape(6.dp))
                            .background(Brush.horizontalGradient(listOf(GlossyGreenTop, DiamondCyan)))
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = strings.chancesLabel,
                    color = Color(0xFFB3F3E8),
                    fontSize = 10.sp,
                    fontFamily = DisplayBubbleFontFamily
                )
                // Hearts
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Always draws three hearts. Heart i is lit when i is less than chancesLeft,
                    // so with 2 chances left hearts 0 and 1 are red and heart 2 is dim.
                    for (i in 0..2) {
                        val isLit = i < chancesLeft.intValue
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .background(if (isLit) HeartRed else Color(0xFF194B53))
                                .border(1.dp, Color.White.copy(alpha = if (isLit) 0.9f else 0.25f), CircleShape)
                        )
                    }
                }
            }
        }

        // Floating reward text, or the tap hint when no reward is shown
        Box(modifier = Modifier.height(28.dp), contentAlignment = Alignment.Center) {
            androidx.compose.animation.AnimatedVisibility(
                visible = floatingRewardText.value != null,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Falls back to an empty string because the label is still composed during
                // fade-out after the value turns null.
                OutlinedGameText(
                    text = floatingRewardText.value ?: "",
                    fontSize = 17.sp,
                    color = GlossyGreenTop,
                    outlineColor = Color(0xFF042608),
                    outlineWidth = 4f
                )
            }
            // The hint is hidden while a reward is showing, so the two never overlap in the fixed
            // 28dp slot.
            if (floatingRewardText.value == null) {
                Text(
                    text = if (blockerHighlightId.value != null) {
                        // While a blocker is highlighted, the hint shows the remaining chances
                        // instead of the default tap instruction.
                        strings.blockedHintFmt(chancesLeft.intValue)
                    } else {
                        strings.tapUnblockedHint
                    },
                    color = Color(if (blockerHighlightId.value != null) 0xFFFF8898 else 0xFFB5EFE5),
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = NunitoFontFamily,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Board Rendering Box
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // Receives the same state holders the header reads, so changes made through them drive
            // the counter, bar, hearts, hint and the win, bonus and out-of-chances dialogs.
            ArrowBoardContent(
                puzzle = puzzle, activeArrows = activeArrows, flyingOutId = flyingOutId, showWinDialog = showWinDialog,
                showMatchBonusDialog = showMatchBonusDialog, showOutOfChancesDialog = showOutOfChancesDialog,
                chancesLeft = chancesLeft, hintedArrowId = hintedArrowId, soundEnabled = soundEnabled, haptic = haptics,
                coroutineScope = scope, flyProgress = flyProgress, clearedCount = clearedCount, onArrowEscaped = onArrowEscaped,
                strings = strings, matchBonusOffered = matchBonusOffered, shouldOfferMatchBonus = shouldOfferMatchBonus,
                blockedArrowId = blockedArrowId, blockerHighlightId = blockerHighlightId, bumpProgress = bumpProgress,
                showPauseMenu = showPauseMenu, floatingRewardText = floatingRewardText
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Booster bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xFF072F35).copy(alpha = 0.9f))
                .border(1.5.dp, Color(0xFF28B8A8), RoundedCornerShape(22.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clear2 (Magic Wand)
            BoosterImageTile(
                strings.clear2,
                true,
                {
                    // The wand booster passes 2 as the batch size and its label. The broom below
                    // passes 3; both otherwise share the same clear path.
                    triggerClearBatch(
                        onTriggerRewardedAd = onTriggerRewardedAd, flyingOutId = flyingOutId, activeArrows = activeArrows,
                        showMatchBonusDialog = showMatchBonusDialog, showWinDialog = showWinDialog, onBoosterUsed = onBoosterUsed,
                        coroutineScope = scope, soundEnabled = soundEnabled, flyProgress = flyProgress, onArrowEscaped = onArrowEscaped,
                        puzzle = puzzle, clearedCount = clearedCount, count = 2, toastText = strings.clear2
                    )
                },
                Modifier.weight(1f).testTag("booster_wand")
            ) {
                Text("🪄", fontSize = 24.sp)
            }

            // Clear3 (Broom)
            BoosterImageTile(
                strings.clear3,
                true,
                {
                    triggerClearBatch(
                        onTriggerRewardedAd = onTriggerRewardedAd, flyingOutId = flyingOutId, activeArrows = activeArrows,
                        showMatchBonusDialog = showMatchBonusDialog, showWinDialog = showWinDialog, onBoosterUsed = onBoosterUsed,
                        coroutineScope = scope, soundEnabled = soundEnabled, flyProgress = flyProgress, onArrowEscaped = onArrowEscaped,
                        puzzle = puzzle, clearedCount = clearedCount, count = 3, toastText = strings.clear3
                    )
                },
                Modifier.weight(1f).testTag("booster_broom")
            ) {
                Text("🧹", fontSize = 24.sp)
            }

            // Hint
            BoosterImageTile(
                strings.hint,
                false,
                {
                    // Gets the active arrows, the puzzle and the hinted id holder, plus
                    // onShowMessage to report to the player.
                    triggerHint(
                        soundEnabled = soundEnabled, onBoosterUsed = onBoosterUsed, onShowToast = onShowMessage, strings = strings,
                        activeArrows = activeArrows, puzzle = puzzle, hintedArrowId = hintedArrowId
                    )
                },
                Modifier.weight(0.92f).testTag("booster_hint")
            ) {
                Icon(
                    imageVector = Icons.Default.Lightbulb,
                    contentDescription = strings.hint,
                    modifier = Modifier.size(26.dp),
                    tint = GlossyGoldTop
                )
            }
        }
    }

    // Pause menu
    if (showPauseMenu.value) {
        // The title shows the current level. Dismissing only clears the flag, the same flag that
        // back and the home button control.
        GameRibbonDialog(
            title = strings.stagePausedFmt(level),
            onDismiss = { showPauseMenu.value = false },
            showCloseButton = true
        ) {
            // Gets the board counters and every arrow-id holder along with showOutOfChancesDialog
            // and showPauseMenu, so the menu works on the live level state.
            GamePlayRibbonContent(
                strings, soundEnabled, activeArrows, puzzle, clearedCount, chancesLeft, flyingOutId, blockedArrowId,
                blockerHighlightId, hintedArrowId, showOutOfChancesDialog, onOpenSettings, onBackHome, showPauseMenu
            )
        }
    }

    // Out of chances; can only be left through its own buttons
    if (showOutOfChancesDialog.value) {
        // The empty dismiss handler means back presses and outside taps do nothing; with no close
        // button, only the content's own actions can close it.
        GameRibbonDialog(
            title = strings.outOfChancesTitle,
            onDismiss = {},
            showCloseButton = false,
            ribbonColor = CoralPrimaryBottom,
            buttonTop = CoralPrimaryTop,
            buttonBottom = CoralPrimaryBottom,
            buttonBorder = CoralPrimaryBorder
        ) {
            // Gets chancesLeft and its own flag, plus onTriggerRewardedAd and onBackHome as the
            // two exits.
            outOfChancesContent(strings, level, onTriggerRewardedAd, chancesLeft, showOutOfChancesDialog, onBackHome)
        }
    }

    // Match bonus
    if (showMatchBonusDialog.value) {
        // The amounts were fixed when the level started, so reopening the dialog shows the same
        // offer. Claiming passes cash, diamonds and tickets to claimMatchBonus; dismissing only
        // hides it without granting anything.
        MatchBonusRibbonDialog(
            matchBonusCash,
            matchBonusDiamonds,
            matchBonusTickets,
            { claimMatchBonus(onClaimMatchBonus, matchBonusCash, matchBonusDiamonds, matchBonusTickets, showMatchBonusDialog) },
            { showMatchBonusDialog.value = false }
        )
    }

    // Level win
    if (showWinDialog.value) {
        // The first lambda sends the chosen option with the base cash and energy to
        // levelWinContent. The second runs the plain completion path through
        // onLevelCompleteAction; both receive showWinDialog.
        LevelCompleteCelebrationDialog(
            level,
            baseLevelCash,
            energy,
            { option ->
                winRewardedClick(
                    onTriggerRewardedAd, strings, level, soundEnabled, onLevelCompleted, baseLevelCash, energy,
                    showWinDialog, option
                )
            },
            { collectWinRewardBase(soundEnabled, onLevelCompleted, baseLevelCash, energy, showWinDialog) }
        )
    }

    // Energy empty
    if (showEnergyEmptyDialog.value) {
        // Can be closed by back, an outside tap or its close button, since onDismissRequest clears
        // the flag.
        GameRibbonDialog(
            title = strings.outOfEnergyTitle,
            onDismiss = { showEnergyEmptyDialog.value = false },
            showCloseButton = true
        ) {
            // Gets the rewarded-ad trigger and its own flag.
            energyEmptyContent(strings, onTriggerRewardedAd, showEnergyEmptyDialog)
        }
    }
}

/*
 * Handles a tap on an arrow by reading and writing state holders owned by the caller and launching
 * animation coroutines on the supplied scope. The escape path animates the arrow out before
 * removing it, then decides on the win or bonus dialog. The blocked path spends a chance at once
 * and animates a bump.
 */
// Launches an arrow: it either escapes, with its win and bonus follow-ups,
// or is blocked, costs a chance and bumps against its blocker.
internal fun launchArrow(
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

/**
 * Holds the game screen's private booster helpers and the board composable; every piece of game
 * state arrives as a MutableState or Animatable owned by the caller, so changes made here are seen
 * by whoever else holds the same objects.
 */

/**
 * Checks the guard first, then routes the request through onTriggerRewardedAd with toastText
 * as the reward label. The booster is counted and the batch of count arrows started only when
 * that callback invokes the reward lambda. showMatchBonusDialog is consulted by the guard but
 * is not handed on to the batch.
 */
internal fun triggerClearBatch(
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
            triggerClearBatch(
                count = count, puzzle = puzzle, soundEnabled = soundEnabled, onArrowEscaped = onArrowEscaped,
                activeArrows = activeArrows, flyProgress = flyProgress, flyingOutId = flyingOutId,
                clearedCount = clearedCount, showWinDialog = showWinDialog
            )
        }
    }
}

/**
 * Unlike the clear batch, no rewarded ad is involved and there is no guard for flying arrows
 * or open dialogs. Arrows are scanned in list order, so for [A blocked, B clear, C clear] only
 * B is hinted. If no arrow is clear, nothing happens: no sound, no booster use and no toast.
 */
internal fun triggerHint(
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
internal fun BoxWithConstraintsScope.ArrowBoardContent(
    puzzle: ArrowLevel,
    activeArrows: MutableState<List<ArrowPiece>>,
    flyingOutId: MutableState<Int?>,
    showPauseMenu: MutableState<Boolean>,
    chancesLeft: MutableIntState,
    hintedArrowId: MutableState<Int?>,
    soundEnabled: Boolean,
    haptic: HapticFeedback,
    coroutineScope: CoroutineScope,
    flyProgress: Animatable<Float, AnimationVector1D>,
    onArrowEscaped: () -> Unit,
    showWinDialog: MutableState<Boolean>,
    showMatchBonusDialog: MutableState<Boolean>,
    showOutOfChancesDialog: MutableState<Boolean>,
    matchBonusOffered: MutableState<Boolean>,
    shouldOfferMatchBonus: Boolean,
    clearedCount: MutableIntState,
    strings: UiStrings,
    floatingRewardText: MutableState<String?>,
    blockedArrowId: MutableState<Int?>,
    bumpProgress: Animatable<Float, AnimationVector1D>,
    blockerHighlightId: MutableState<Int?>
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
                    detectGamePlayTaps(
                        gridSize = gridSize, activeArrows = activeArrows, puzzle = puzzle, soundEnabled = soundEnabled,
                        haptics = haptic, coroutineScope = coroutineScope, flyProgress = flyProgress,
                        onArrowEscaped = onArrowEscaped, showWinDialog = showWinDialog, flyingOutId = flyingOutId,
                        showPauseMenu = showPauseMenu, showMatchBonusDialog = showMatchBonusDialog,
                        showOutOfChancesDialog = showOutOfChancesDialog, chancesLeft = chancesLeft,
                        hintedArrowId = hintedArrowId, strings = strings, floatingRewardText = floatingRewardText,
                        matchBonusOffered = matchBonusOffered, shouldOfferMatchBonus = shouldOfferMatchBonus,
                        clearedCount = clearedCount, bumpProgress = bumpProgress, blockedArrowId = blockedArrowId,
                        blockerHighlightId = blockerHighlightId
                    )
                }
        ) {
            // The draw scope is passed as this. The animated progress values are read while
            // drawing, so each animation frame redraws the board.
            drawArena(
                gridSize, flyProgress, bumpProgress, activeArrows, flyingOutId,
                blockedArrowId, blockerHighlightId, hintedArrowId
            )
        }
    }
}

/*
 * Draws the arena board onto a Compose canvas: first a square grid of rounded cell slots sized
 * from the canvas width, then each arrow from the shared state list as one rounded block. Each
 * arrow's role comes from comparing its id with the flying, blocked, blocker and hinted id states.
 * Two animation values slide a flying or bumped block along its direction. Each block is painted
 * back to front as trail, shadow, halo, outline, bevel, face and gloss, then a white arrow glyph
 * on the head cell and a dot on the tail cell.
 */
// Canvas content of the play board: empty cell slots, then every active arrow block.
internal fun DrawScope.drawArena(
    gridSize: Int,
    flyProgress: Animatable<Float, AnimationVector1D>,
    bumpProgress: Animatable<Float, AnimationVector1D>,
    activeArrows: MutableState<List<ArrowPiece>>,
    flyingOutId: MutableState<Int?>,
    blockedArrowId: MutableState<Int?>,
    blockerHighlightId: MutableState<Int?>,
    hintedArrowId: MutableState<Int?>
) {
    // Cells are square and come from the width alone; the height is never read. For example, 800
    // px wide with gridSize 8 gives 100 px cells.
    val cellPx = size.width / gridSize
    for (row in 0 until gridSize) {
        for (col in 0 until gridSize) {
            // An 8% inset on every side leaves gaps between slots, so a 100 px cell gets an 84 px
            // slot.
            val pad = cellPx * 0.08f
            drawRoundRect(
                color = ArenaCellSlot,
                topLeft = Offset(col * cellPx + pad, row * cellPx + pad),
                size = Size(cellPx - pad * 2f, cellPx - pad * 2f),
                cornerRadius = CornerRadius(cellPx * 0.2f)
            )
        }
    }

    for (arrow in activeArrows.value) {
        // The modulo wraps the colour index into the palette, so index 9 with 8 colours picks
        // entry 1.
        val (topColor, bottomColor) = ArrowColors[arrow.colorIndex % ArrowColors.size]
        // Each state holds a single id, so at most one arrow takes each role, and a null id
        // matches no arrow.
        val isFlying = arrow.id == flyingOutId.value
        val isBlocked = arrow.id == blockedArrowId.value
        val isBlocker = arrow.id == blockerHighlightId.value
        val isHinted = arrow.id == hintedArrowId.value

        // Flying arrows slide off the board; blocked ones nudge a little toward their blocker.
        val shiftCells = when {
            // At progress 1 the shift is gridSize + 1.5 cells, which is 9.5 cells on an 8 grid.
            // That carries a block starting in any column past the far edge.
            isFlying -> flyProgress.value * (gridSize + 1.5f)
            // At full bump the block moves 0.22 of a cell, which is 22 px for 100 px cells.
            isBlocked -> bumpProgress.value * 0.22f
            else -> 0f
        }
        // The shift follows the direction's dx and dy, scaled by the shift in cells and by the
        // cell size.
        val offsetX = arrow.direction.dx * shiftCells * cellPx
        val offsetY = arrow.direction.dy * shiftCells * cellPx

        // One rounded rectangle covers the bounding box of all the cells. The cells list must not
        // be empty, because minOf throws NoSuchElementException on an empty list.
        val minX = arrow.cells.minOf { it.x }
        val maxX = arrow.cells.maxOf { it.x }
        val minY = arrow.cells.minOf { it.y }
        val maxY = arrow.cells.maxOf { it.y }

        val margin = cellPx * 0.085f
        val blockLeft = minX * cellPx + margin + offsetX
        val blockTop = minY * cellPx + margin + offsetY
        // For cells with x from 2 to 4, 100 px cells and an 8.5 px margin, the width is 3 × 100 −
        // 17 = 283 px.
        val blockWidth = (maxX - minX + 1) * cellPx - margin * 2f
        val blockHeight = (maxY - minY + 1) * cellPx - margin * 2f
        val cornerR = CornerRadius(cellPx * 0.24f)
        // The bevel sits bevelHeight below the face, so the outline and the halo add this to their
        // heights.
        val bevelHeight = cellPx * 0.08f

        // Faint trail left behind while the arrow flies out.
        if (isFlying && flyProgress.value > 0.05f) {
            // The trail sits at 45% of the current offset, so it lags behind the block. The 0.05
            // threshold keeps it hidden until the block has moved.
            drawRoundRect(
                color = topColor.copy(alpha = 0.28f),
                topLeft = Offset(minX * cellPx + margin + offsetX * 0.45f, minY * cellPx + margin + 0.45f * offsetY),
                size = Size(blockWidth, blockHeight),
                cornerRadius = cornerR
            )
        }

        // Drop shadow
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.2f),
            topLeft = Offset(blockLeft, blockTop + bevelHeight + 2.dp.toPx()),
            size = Size(blockWidth, blockHeight),
            cornerRadius = cornerR
        )

        // Halo: red for the blocker, gold for the hinted arrow.
        if (isBlocker || isHinted) {
            // When an arrow is both the blocker and the hinted one, red wins.
            val halo = if (isBlocker) HeartRed else GlossyGoldTop
            // The halo reaches 3 dp past each side and also covers the bevel.
            drawRoundRect(
                color = halo.copy(alpha = 0.78f),
                topLeft = Offset(blockLeft - 3.dp.toPx(), blockTop - 3.dp.toPx()),
                size = Size(blockWidth + 6.dp.toPx(), blockHeight + bevelHeight + 6.dp.toPx()),
                cornerRadius = CornerRadius(0.28f * cellPx)
            )
        }

        // Outline
        drawRoundRect(
            color = CartoonOutline,
            topLeft = Offset(blockLeft - 1.5.dp.toPx(), blockTop - 1.5.dp.toPx()),
            size = Size(blockWidth + 3.dp.toPx(), blockHeight + bevelHeight + 3.dp.toPx()),
            cornerRadius = cornerR
        )

        // Bevel
        drawRoundRect(
            color = bottomColor,
            topLeft = Offset(blockLeft, blockTop + bevelHeight),
            size = Size(blockWidth, blockHeight),
            cornerRadius = cornerR
        )

        // Face
        drawRoundRect(
            brush = Brush.verticalGradient(listOf(topColor, bottomColor)),
            topLeft = Offset(blockLeft, blockTop),
            size = Size(blockWidth, blockHeight),
            cornerRadius = cornerR
        )

        // Gloss highlight
        drawRoundRect(
            color = Color.White.copy(alpha = 0.34f),
            topLeft = Offset(blockLeft + 0.12f * cellPx, blockTop + 0.07f * cellPx),
            size = Size((blockWidth - 0.24f * cellPx).coerceAtLeast(4f), 0.16f * cellPx),
            cornerRadius = CornerRadius(0.1f * cellPx)
        )

        // Arrow glyph on the head cell
        val head: GridPos = arrow.cells.last()
        // The glyph is centred on the head cell, which is the last in the list, plus the same
        // flight or bump offset.
        val hcX = (head.x + 0.5f) * cellPx + offsetX
        val hcY = (head.y + 0.5f) * cellPx + offsetY
        val dx = arrow.direction.dx.toFloat()
        val dy = arrow.direction.dy.toFloat()
        // (px, py) = (−dy, dx) turns the direction by 90°, which gives the wing axis; direction
        // (1, 0) becomes (0, 1).
        val px = -dy
        val py = dx
        val shaftLen = cellPx * 0.17f
        val headLen = cellPx * 0.2f
        val wing = cellPx * 0.19f
        val arrowPath = Path().apply {
            // The first subpath is the shaft, from 0.17 of a cell behind the centre to a tip 0.2
            // ahead. The second draws the chevron from one wing through the tip to the other wing.
            moveTo(hcX - dx * shaftLen, hcY - dy * shaftLen)
            lineTo(dx * headLen + hcX, dy * headLen + hcY)
            moveTo(px * wing + hcX, py * wing + hcY)
            lineTo(dx * headLen + hcX, dy * headLen + hcY)
            lineTo(hcX - px * wing, hcY - py * wing)
        }
        drawPath(
            path = arrowPath,
            color = Color.White,
            style = Stroke(width = cellPx * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )

        // Tail dot for multi-cell arrows
        if (arrow.cells.size > 1) {
            // The tail dot appears only when there are two or more cells, so it never lands on top
            // of the head glyph.
            val tail: GridPos = arrow.cells.first()
            val tcX = (tail.x + 0.5f) * cellPx + offsetX
            val tcY = (tail.y + 0.5f) * cellPx + offsetY
            drawCircle(
                color = Color.White.copy(alpha = 0.5f),
                radius = cellPx * 0.08f,
                center = Offset(tcX, tcY)
            )
        }
    }
}

/*
 * Lays out the match bonus dialog body as children of a caller-supplied Column: a description, a
 * row of reward cards, a bonus button and a give-up link, in that order top to bottom. The layout
 * keeps no state. Values come from the UiStrings and reward arguments, and taps go straight to the
 * onGetBonus and onGiveUp callbacks. Whether ticketReward is above zero picks between two layouts:
 * a third ticket card with tighter spacing, 50dp icons and 14.5sp amounts, or two cards with 12dp
 * spacing, 64dp icons and 17sp amounts.
 */
// Content of the match bonus ribbon dialog: the reward cards, the bonus
// button and the give-up link.
@Composable
internal fun ColumnScope.MatchBonusRibbonDialogContent(
    strings: UiStrings,
    cashReward: Double,
    diamondReward: Int,
    ticketReward: Int,
    onGetBonus: () -> Unit,
    onGiveUp: () -> Unit
) {
    // Header reward note
    Text(
        text = strings.dashBonusDesc,
        color = DarkInk,
        fontSize = 13.5.sp,
        fontFamily = NunitoFontFamily,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
        lineHeight = 18.sp
    )

    // The 16dp gap separates the description from the card row; the gaps later on are 18dp before
    // the button and 10dp before the link.
    Spacer(Modifier.height(16.dp))

    // Prize cards; spacing and icons shrink when the ticket card is shown.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(if (ticketReward > 0) 8.dp else 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Cash card
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFE3F4DC))
                .border(1.5.dp, Color(0xFFBFE2B2), RoundedCornerShape(18.dp))
                .padding(horizontal = 6.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The icon size follows the ticket-card rule, so all three icons are 50dp when tickets
            // are shown and both icons are 64dp otherwise.
            CashIconBadge(modifier = Modifier.size(if (ticketReward > 0) 50.dp else 64.dp))
            Spacer(Modifier.height(8.dp))
            // Locale.US fixes the decimal separator as a dot whatever the device locale, and %.2f
            // always prints two decimals, so a cashReward of 12.5 shows as "+Rs12.50".
            Text(
                text = "+Rs" + String.format(Locale.US, "%.2f", cashReward),
                color = DarkInk,
                fontSize = if (ticketReward > 0) 14.5.sp else 17.sp,
                fontFamily = DisplayBubbleFontFamily,
                maxLines = 1
            )
        }

        // Diamond card with "Up to" badge
        Box(modifier = Modifier.weight(1f)) {
            // The Box takes the weighted slot, and this Column fills its width so the card has the
            // same width as the cash card. The badge is declared later in the same Box, so it
            // draws on top of the card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFF6E3F7))
                    .border(1.5.dp, Color(0xFFE0BEE5), RoundedCornerShape(18.dp))
                    .padding(horizontal = 6.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // This uses the same size switch as the cash icon, so the two icons stay equal in
                // both layouts.
                DiamondIconBadge(modifier = Modifier.size(if (ticketReward > 0) 50.dp else 64.dp))
                Spacer(Modifier.height(8.dp))
                // The amount is concatenated as a plain integer with no decimal formatting, so 50
                // shows as "+Rs50".
                Text(
                    text = "+Rs" + diamondReward,
                    color = HeaderBlueTop,
                    fontSize = if (ticketReward > 0) 14.5.sp else 17.sp,
                    fontFamily = DisplayBubbleFontFamily,
                    maxLines = 1
                )
            }
            // "Up to" badge in top-right corner
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-6).dp, y = (-6).dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(CoralPrimaryBottom)
                    .border(1.dp, Color.White, RoundedCornerShape(8.dp))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The badge is aligned TopEnd and offset by -6dp on both axes, which shifts it
                // left and lifts it 6dp above the card's top edge, so the label overlaps the
                // corner.
                Text(
                    text = strings.upToBadge,
                    color = Color.White,
                    fontSize = 9.5.sp,
                    fontFamily = DisplayBubbleFontFamily
                )
            }
        }

        // A zero or negative ticketReward leaves this card out, and each of the two remaining
        // weight(1f) cards gets half the row instead of a third.
        if (ticketReward > 0) {
            // Ticket card, only shown when a ticket reward is available
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFFFF1D6))
                    .border(1.5.dp, GoldRing, RoundedCornerShape(18.dp))
                    .padding(horizontal = 6.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The size is fixed at 50dp because this branch only runs in the three-card
                // layout, where the other icons are also 50dp.
                TicketIconBadge(modifier = Modifier.size(50.dp))
                Spacer(Modifier.height(8.dp))
                // The template prints just the count with a plus sign, so 3 shows as "+3", with no
                // currency prefix.
                Text(
                    text = "+$ticketReward",
                    color = GlossyOrangeBottom,
                    fontSize = 14.5.sp,
                    fontFamily = DisplayBubbleFontFamily,
                    maxLines = 1
                )
            }
        }
    }

    // The 18dp gap separates the card row from the bonus button.
    Spacer(Modifier.height(18.dp))

    // Watch Ad → Get Bonus button
    Box(
        modifier = Modifier.fillMaxWidth(0.78f),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here. The top padding comes first, pushing the visible button 8dp
        // down inside its Box and leaving room for the badge. The shadow comes before the clip so
        // it is drawn with the rounded outline rather than being clipped. The clip comes before
        // the background so the gradient takes the 26dp corners. The clickable area therefore
        // covers the 52dp pill but not the 8dp strip above it.
        Row(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .height(52.dp)
                .shadow(elevation = 6.dp, shape = RoundedCornerShape(26.dp))
                .clip(RoundedCornerShape(26.dp))
                .background(
                    Brush.verticalGradient(
                        colors = listOf(GlossyGreenTop, GlossyGreenBottom)
                    )
                )
                .border(2.dp, GlossyGreenBorder, RoundedCornerShape(26.dp))
                .clickable { onGetBonus() }
                .testTag("match_bonus_get_button"),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon gets the same white tint as the label so it matches the gradient button.
            Icon(
                imageVector = Icons.Default.Videocam,
                contentDescription = "Watch Ad",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
            // The 8dp spacer keeps the icon and label apart while Arrangement.Center keeps them
            // centred as a pair.
            Spacer(Modifier.width(8.dp))
            // The label follows the icon in the Row, so together they read as a video icon then
            // the bonus text.
            Text(
                text = strings.getBonus,
                color = Color.White,
                fontSize = 19.sp,
                fontFamily = DisplayBubbleFontFamily
            )
        }
        // Double bonus badge attached to button
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = (-10).dp, y = (-2).dp)
                .clip(RoundedCornerShape(8.dp))
                .background(CoralPrimaryBottom)
                .border(1.dp, Color.White, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // This badge is declared after the Row, so it draws over the button. It is offset only
            // 2dp up from the Box top while the button starts 8dp down, so the badge straddles the
            // button's top edge near its right end.
            Text(
                text = strings.double20Badge,
                color = Color.White,
                fontSize = 10.sp,
                fontFamily = DisplayBubbleFontFamily
            )
        }
    }

    // The 10dp gap separates the bonus button from the give-up link.
    Spacer(Modifier.height(10.dp))

    // Give Up link
    Text(
        text = strings.giveUp,
        color = MutedSlateText,
        fontSize = 14.sp,
        fontFamily = DisplayBubbleFontFamily,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier
            .clickable { onGiveUp() }
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("match_bonus_give_up")
    )
}
