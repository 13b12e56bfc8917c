/*
 * Helper pieces for the game screen's dialogs: the bodies of the out-of-chances and energy-empty
 * dialogs, plus click handlers for claiming a match bonus and collecting a level-win reward. Every
 * piece receives the dialog's visibility flag as a caller-owned MutableState and hides the dialog
 * by setting that flag to false. Results go back through caller callbacks rather than through
 * state kept here. Rewarded-ad paths pass a label and a lambda to onTriggerRewardedAd, and their
 * state changes happen only inside that lambda.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.audio.SoundEffectManager
import com.example.ui.components.GlossyPillButton
import com.example.ui.components.HeartIconBadge
import com.example.ui.theme.UiStrings
import com.example.ui.theme.DarkInk
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyBlueBorder
import com.example.ui.theme.GlossyBlueBottom
import com.example.ui.theme.GlossyBlueTop
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.NunitoFontFamily

/**
 * Body of the out-of-chances dialog: a rewarded ad restores 3 chances,
 * the link below closes the dialog and returns home.
 */
@Composable
private fun ColumnScope.outOfChancesContent(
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
private fun claimMatchBonus(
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
private fun winRewardedClick(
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
private fun collectWinRewardBase(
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
private fun ColumnScope.energyEmptyContent(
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
