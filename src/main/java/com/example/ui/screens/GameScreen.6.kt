/*
 * Shows a level-complete dialog in which a needle sweeps across a multiplier strip until the
 * player taps it, then settles on a randomly weighted bonus multiplier and reports it through
 * onGetBonus. While unlocked, an infinite transition drives the needle. After a tap, a separate
 * Animatable takes over from the same position, and both the strip and the multiplier label read
 * the single sweepFraction value. The base cash and bonus energy rows are display-only, and the
 * bottom button calls onMiniClaim without going through the needle.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.GameRibbonDialog
import com.example.ui.theme.appStrings
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Level-complete dialog with a sweeping multiplier needle; tapping locks the needle
// and awards a weighted bonus multiplier.
@Composable
private fun LevelCompleteCelebrationDialog(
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

    // The zones are symmetric about 0.5: x4 below 0.17, x6 below 0.34, x10 up to and including
    // 0.66, x6 up to 0.83, then x4. For example, 0.34 gives 10, 0.17 gives 6, and 0.9 gives 4.
    fun multiplierForFraction(f: Float): Int = when {
        f < 0.17f -> 4
        f < 0.34f -> 6
        f <= 0.66f -> 10
        f <= 0.83f -> 6
        else -> 4
    }

    // The tapped zone only gives a chance at its multiplier; otherwise the needle
    // slides to a lower zone on the same side before the bonus is claimed.
    fun handleWeightedBonusTap() {
        if (isNeedleLocked.value) return
        val netFrac = fillFraction.value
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
        scope.launch {
            isNeedleLocked.value = true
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

    // While the needle sweeps, this label changes continuously. Once locked, it shows the awarded
    // multiplier, because every target fraction lies inside its own zone.
    val currentMultiplier = multiplierForFraction(sweepFraction)
    GameRibbonDialog(
        title = strings.levelCompleteTitle,
        onDismiss = {},
        subtitle = strings.levelLabelFmt(level)
    ) {
        androidx.compose.foundation.layout.Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
        ) {
            MultiplierNeedleStrip(
                strings = strings,
                fillFraction = sweepFraction,
                enabled = !isNeedleLocked.value,
                onNeedleTap = { handleWeightedBonusTap() }
            )
            Spacer(modifier = Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .background(Color.Black.copy(alpha = 0.6f), shape = CircleShape)
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) {
                Text(
                    text = "x$currentMultiplier ${strings.cash}",
                    color = Color(0xFF02E3FE),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .background(Color(0x16000000), shape = RoundedCornerShape(22.dp))
                    .border(1.dp, Color(0x77FFF176), RoundedCornerShape(22.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                Column {
                    RewardInventoryRow(
                        label = strings.levelCompleteBaseCash,
                        amount = "+${formatCurrencyValue(baseCash)}",
                        accent = Color(0xFFE7BF8B)
                    )
                    // This amount is the fixed BONUS_ENERGY_POST_LEVEL_ADD constant and is not
                    // derived from energyAfterStage.
                    RewardInventoryRow(
                        label = strings.levelCompleteBonusEnergyTitle,
                        amount = "+$BONUS_ENERGY_POST_LEVEL_ADD",
                        accent = Color(0xFFB9F6CA)
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Only the literal %e placeholder is replaced, and it becomes the energy total after
            // the stage.
            Text(
                text = strings.levelCompleteBonusEnergyDesc.replace("%e", "$energyAfterStage"),
                color = Color(0xFFD1E3E7),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))
            // This button does not depend on isNeedleLocked.
            GameButton(
                text = strings.levelCompleteMiniBonusAction,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF47A6CB)
            ) { onMiniClaim() }
        }
    }
}
