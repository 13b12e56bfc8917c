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
            val dText = if (diamonds >= 1000) "Rs" + String.format("%.1fk", diamonds / 1000.0) else "Rs$diamonds"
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
            AnimatedVisibility(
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
            gameBoardContent(
                puzzle, activeArrows, flyingOutId, showWinDialog, showMatchBonusDialog, showOutOfChancesDialog,
                chancesLeft, hintedArrowId, soundEnabled, haptics, scope, flyProgress, clearedCount, onArrowEscaped,
                strings, matchBonusOffered, shouldOfferMatchBonus, blockedArrowId, blockerHighlightId, bumpProgress,
                showPauseMenu, floatingRewardText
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
                        onTriggerRewardedAd, flyingOutId, activeArrows, showMatchBonusDialog, showWinDialog, onBoosterUsed,
                        scope, soundEnabled, flyProgress, onArrowEscaped, puzzle, clearedCount, 2, strings.clear2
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
                        onTriggerRewardedAd, flyingOutId, activeArrows, showMatchBonusDialog, showWinDialog, onBoosterUsed,
                        scope, soundEnabled, flyProgress, onArrowEscaped, puzzle, clearedCount, 3, strings.clear3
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
                    triggerHint(soundEnabled, onBoosterUsed, onShowMessage, strings, activeArrows, puzzle, hintedArrowId)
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
            pauseMenuContent(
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
                levelWinContent(
                    onTriggerRewardedAd, strings, level, soundEnabled, onLevelCompleted, baseLevelCash, energy,
                    showWinDialog, option
                )
            },
            { onLevelCompleteAction(soundEnabled, onLevelCompleted, baseLevelCash, energy, showWinDialog) }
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
