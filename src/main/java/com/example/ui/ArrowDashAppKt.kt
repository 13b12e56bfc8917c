/*
 * Thin getters and setters wrap the Compose state holders for the current screen, the settings
 * return screen, dialog flags, a pending mail id and a deferred reward action, so callers read and
 * write them through functions rather than `.value`. Background music is wired to the host
 * lifecycle through a `DisposableEffect` observer that reads the UI state at each event. A
 * rewarded-ad request either pays out at once or stores the same payout as a pending action behind
 * a test ad dialog. A click sound helper respects the sound setting.
 */
package com.example.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.ads.AdMobManager
import com.example.audio.SoundEffectManager
import com.example.viewmodel.ArrowDashUiState
import com.example.viewmodel.ArrowDashViewModel

/**
 * Reading `.value` inside composition subscribes the caller to changes, so each call returns the
 * latest UI state.
 */
private fun uiStateOf(state: State<ArrowDashUiState>): ArrowDashUiState {
    return state.value
}

private fun currentScreenOf(currentScreen: MutableState<Screen>): Screen {
    return currentScreen.value
}

/**
 * Unlike the other helpers this one is internal, so code elsewhere in the module can switch
 * screens.
 */
internal fun setCurrentScreen(
    currentScreen: MutableState<Screen>,
    value: Screen,
) {
    currentScreen.value = value
}

private fun settingsReturnScreenOf(settingsReturnScreen: MutableState<Screen>): Screen {
    return settingsReturnScreen.value
}

private fun setSettingsReturnScreen(
    settingsReturnScreen: MutableState<Screen>,
    value: Screen,
) {
    settingsReturnScreen.value = value
}

private fun setShowHomeEnergyEmptyDialog(
    showHomeEnergyEmptyDialog: MutableState<Boolean>,
    value: Boolean,
) {
    showHomeEnergyEmptyDialog.value = value
}

private fun showHomeEnergyEmptyDialogOf(showHomeEnergyEmptyDialog: MutableState<Boolean>): Boolean {
    return showHomeEnergyEmptyDialog.value
}

private fun pendingOpenMailIdOf(pendingOpenMailId: MutableState<Int?>): Int? {
    return pendingOpenMailId.value
}

private fun setPendingOpenMailId(
    pendingOpenMailId: MutableState<Int?>,
    value: Int?,
) {
    pendingOpenMailId.value = value
}

private fun adStatusMessageOf(adStatusMessage: State<String>): String {
    return adStatusMessage.value
}

private fun rewardedReadyOf(rewardedReady: State<Boolean>): Boolean {
    return rewardedReady.value
}

private fun askedNotificationPermissionOf(askedNotificationPermission: MutableState<Boolean>): Boolean {
    return askedNotificationPermission.value
}

private fun setAskedNotificationPermission(
    askedNotificationPermission: MutableState<Boolean>,
    value: Boolean,
) {
    askedNotificationPermission.value = value
}

// Background music follows the lifecycle: restored on resume, stopped on pause or stop.
private fun DisposableEffectScope.lifecycleMusicEffect(
    lifecycleOwner: LifecycleOwner,
    state: State<ArrowDashUiState>,
): DisposableEffectResult {
    // The observer reads `state` when each event fires rather than capturing a value, so a resume
    // uses the latest `musicEnabled`.
    val observer =
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Music is only restored once the state reports `isLoaded`, so a resume before
                    // loading leaves music untouched.
                    if (uiStateOf(state).isLoaded) {
                        SoundEffectManager.updateMusicState(uiStateOf(state).musicEnabled)
                    }
                }
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP -> {
                    SoundEffectManager.stopBackgroundMusic()
                }
                else -> Unit
            }
        }
    // Registering here and removing in `onDispose` ties the observer to the effect's lifetime, so
    // it does not outlive the composition or stack up on re-entry.
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun showTestAdDialogOf(showTestAdDialog: MutableState<Boolean>): Boolean {
    return showTestAdDialog.value
}

private fun setShowTestAdDialog(
    showTestAdDialog: MutableState<Boolean>,
    value: Boolean,
) {
    showTestAdDialog.value = value
}

private fun testAdTitleOf(testAdTitle: MutableState<String>): String {
    return testAdTitle.value
}

private fun setTestAdTitle(
    testAdTitle: MutableState<String>,
    value: String,
) {
    testAdTitle.value = value
}

/**
 * A null value means no reward is waiting; otherwise it holds the payout to run when the test ad
 * dialog is confirmed.
 */
private fun pendingRewardActionOf(pendingRewardAction: MutableState<(() -> Unit)?>): (() -> Unit)? {
    return pendingRewardAction.value
}

private fun setPendingRewardAction(
    pendingRewardAction: MutableState<(() -> Unit)?>,
    value: (() -> Unit)?,
) {
    pendingRewardAction.value = value
}

/**
 * The first callback pays out directly; the second stores the same payout and shows the test ad
 * dialog, using `rewardLabel` as its title.
 */
private fun triggerRewardedAd(
    adMobManager: AdMobManager,
    activity: Activity,
    viewModel: ArrowDashViewModel,
    state: State<ArrowDashUiState>,
    testAdTitle: MutableState<String>,
    pendingRewardAction: MutableState<(() -> Unit)?>,
    showTestAdDialog: MutableState<Boolean>,
    rewardLabel: String,
    onRewardEarned: () -> Unit,
) {
    adMobManager.showRewardedAd(
        activity,
        {
            // Order is coin sound, then `recordAdWatched`, then the caller's reward; sound is
            // skipped only inside `playCoinReward` via the `soundEnabled` flag.
            SoundEffectManager.playCoinReward(uiStateOf(state).soundEnabled)
            viewModel.recordAdWatched()
            onRewardEarned()
        },
        {
            // Fallback: open the test ad dialog and keep the reward as the pending action.
            setTestAdTitle(testAdTitle, rewardLabel)
            // The stored lambda reads `soundEnabled` when it is invoked, not when it is stored, so
            // a setting change in between is honoured.
            setPendingRewardAction(pendingRewardAction) {
                SoundEffectManager.playCoinReward(uiStateOf(state).soundEnabled)
                viewModel.recordAdWatched()
                onRewardEarned()
            }
            // The dialog flag is set last, after title and action, so the dialog has both once it
            // appears.
            setShowTestAdDialog(showTestAdDialog, true)
        },
    )
}

/**
 * Each UI tap plays the click through `playClick`, passing the current `soundEnabled` flag.
 */
private fun playUiTap(state: State<ArrowDashUiState>) {
    SoundEffectManager.playClick(uiStateOf(state).soundEnabled)
}
