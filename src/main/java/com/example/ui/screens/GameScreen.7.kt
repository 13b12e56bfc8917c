/*
 * Builds the body of a level-complete dialog: a reward badge and amount, a five-block multiplier
 * strip with a triangle needle drawn over it, a bonus button and a mini-claim link. The caller
 * owns all state. activeNeedleFraction places the needle, currentMultiplier and baseCash give the
 * amounts shown, and isLocking turns both actions on or off. Tapping the bonus button runs the
 * lambda from getBonusAction. It reads sweepFraction once, sets isLocking to true, snaps
 * lockedNeedleAnim to that value in a coroutine, and then passes the value to onGetBonus.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.ChestIconBadge
import com.example.ui.theme.CreamBorder
import com.example.ui.theme.DarkInk
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.GlossyOrangeBottom
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.UiStrings
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the level-complete celebration dialog: the reward badge, the multiplier
// zones with the needle canvas, and the bonus and mini-claim buttons.
// MultiplierZone and ArrowVictoryMosaic are declared elsewhere in this file.
@Composable
private fun ColumnScope.LevelCompleteCelebrationDialogContent(
    sweepFraction: State<Float>,
    coroutineScope: CoroutineScope,
    lockedNeedleAnim: Animatable<Float, AnimationVector1D>,
    onGetBonus: (Float) -> Unit,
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
    val z2 = !isLocking.value
    // isLocking is not a key here. The remembered lambda keeps the MutableState instance it was
    // built with until one of the four listed keys changes.
    val getBonusClick = remember(
        sweepFraction,
        coroutineScope,
        lockedNeedleAnim,
        onGetBonus
    ) {
        getBonusAction(coroutineScope, isLocking, sweepFraction, lockedNeedleAnim, onGetBonus)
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
            .clickable(enabled = z2, onClick = getBonusClick)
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
