/*
 * Draws the pause menu's actions and turns each tap into writes on state holders that the caller
 * owns and shares with the running game. Every button first sets showPauseMenu to false, so the
 * menu closes no matter what the action does next. Restarting passes the level and all the game's
 * mutable holders to resetCurrentStage, which works on the caller's live state and not on copies.
 * Settings and home only hand control back through their callbacks, and all buttons except resume
 * play the click sound when soundEnabled is true.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.audio.SoundEffectManager
import com.example.game.Arrow
import com.example.game.ArrowLevel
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

// Content of the game ribbon dialog: a column of four glossy pill buttons
// (resume, restart stage, settings, back home) shown in the pause menu.
@Composable
fun ColumnScope.GamePlayRibbonContent(
    strings: UiStrings,
    soundEnabled: Boolean,
    activeArrows: MutableState<List<Arrow>>,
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
