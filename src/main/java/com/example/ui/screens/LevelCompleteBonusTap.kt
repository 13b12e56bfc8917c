package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

/** Returns a callback that forwards to [handleWeightedBonusTap] with the given state. */
internal fun levelCompleteBonusTap(
    coroutineScope: CoroutineScope,
    isLocking: MutableState<Boolean>,
    sweepFraction: State<Float>,
    lockedNeedleAnim: Animatable<Float, AnimationVector1D>,
    onGetBonus: (Int) -> Unit,
): () -> Unit = {
    handleWeightedBonusTap(
        coroutineScope = coroutineScope,
        isLocking = isLocking,
        sweepFraction = sweepFraction,
        lockedNeedleAnim = lockedNeedleAnim,
        onGetBonus = onGetBonus,
    )
}
