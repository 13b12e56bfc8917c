/*
 * Routes the ArrowDashApp screen callbacks to the view model and to navigation state, and renders
 * the bodies of the energy refill and forced update dialogs. Most handlers first play a tap or
 * coin sound, then call the view model, then either write the new screen through navigateTo or
 * raise the empty-energy dialog flag. Every path that starts a level first asks
 * consumeOneEnergyOnPlay, and a false result raises the empty-energy dialog instead of opening
 * gameplay. Reward flows go through triggerRewardedAd with a title and a reward lambda, sharing
 * the testAdTitle, pendingRewardAction and showTestAdDialog states held by the caller.
 */
package com.example.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ads.AdMobManager
import com.example.audio.SoundEffectManager
import com.example.data.remote.RemoteUpdateConfig
import com.example.ui.components.GlossyPillButton
import com.example.ui.components.HeartIconBadge
import com.example.ui.theme.DarkInk
import com.example.ui.theme.GlossyBlueBorder
import com.example.ui.theme.GlossyBlueBottom
import com.example.ui.theme.GlossyBlueTop
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.HeaderBlueTop
import com.example.ui.theme.NunitoFontFamily
import com.example.ui.theme.UiStrings
import com.example.viewmodel.ArrowDashViewModel

// This part holds the event handlers wired into the ArrowDashApp screens (sign-in, level
// completion, navigation, shop redemption, rewarded ads, task claims), the composable content
// of the energy refill and forced update dialogs, small helpers for the seconds counter
// and the update link opener.
// Members used here but declared in the other parts:
// fun ArrowDashApp(incomingReferralCode: String?, incomingMailId: Int?, onConsumedIncomingMail: () -> Unit, viewModel: ArrowDashViewModel)
// fun uiStateOf(state: State<ArrowDashUiState>): ArrowDashUiState
// fun navigateTo(currentScreen: MutableState<Screen>, screen: Screen)
// fun setHomeEnergyEmptyDialog(showHomeEnergyEmptyDialog: MutableState<Boolean>, value: Boolean)
// fun pendingMailId(pendingOpenMailId: MutableState<Int?>): Int?
// fun playUiTap(state: State<ArrowDashUiState>)
// by name only: triggerRewardedAd

private fun onSignInWithGoogle(
    viewModel: ArrowDashViewModel,
    state: State<ArrowDashUiState>,
    currentScreen: MutableState<Screen>,
    pendingOpenMailId: MutableState<Int?>,
    name: String,
    email: String,
    idToken: String?
) {
    playUiTap(state)
    viewModel.signInWithGoogleAccount(name, email, idToken)
    // After sign-in the target is Mail instead of Home whenever a mail id is still pending, so
    // that mail comes up next; the pending id is only read here, not cleared.
    val target = if (pendingMailId(pendingOpenMailId) != null) Screen.Mail else Screen.Home
    navigateTo(currentScreen, target)
}

private fun onPlayLevel(
    viewModel: ArrowDashViewModel,
    state: State<ArrowDashUiState>,
    currentScreen: MutableState<Screen>,
    showHomeEnergyEmptyDialog: MutableState<Boolean>
) {
    playUiTap(state)
    // Energy is taken before the screen changes; when consumeOneEnergyOnPlay returns false the
    // current screen is left as is and only the empty-energy dialog flag is set.
    if (viewModel.consumeOneEnergyOnPlay()) {
        navigateTo(currentScreen, Screen.GamePlay)
    } else {
        setHomeEnergyEmptyDialog(showHomeEnergyEmptyDialog, true)
    }
}

private fun onOpenMoneyWithdraw(
    viewModel: ArrowDashViewModel,
    state: State<ArrowDashUiState>,
    currentScreen: MutableState<Screen>
) {
    playUiTap(state)
    // A refresh of account details is requested before the screen switch; the diamond withdraw and
    // invite handlers below repeat this refresh-then-navigate order.
    viewModel.refreshMyAccountDetails()
    navigateTo(currentScreen, Screen.MoneyWithdraw)
}

private fun onOpenDiamondWithdraw(
    viewModel: ArrowDashViewModel,
    state: State<ArrowDashUiState>,
    currentScreen: MutableState<Screen>
) {
    playUiTap(state)
    viewModel.refreshMyAccountDetails()
    navigateTo(currentScreen, Screen.DiamondWithdraw)
}

private fun onOpenInvite(
    viewModel: ArrowDashViewModel,
    state: State<ArrowDashUiState>,
    currentScreen: MutableState<Screen>
) {
    playUiTap(state)
    viewModel.refreshMyAccountDetails()
    navigateTo(currentScreen, Screen.Invite)
}

private fun onDailyChestClick(
    state: State<ArrowDashUiState>,
    viewModel: ArrowDashViewModel,
    adMobManager: AdMobManager,
    activity: Activity,
    testAdTitle: MutableState<String>,
    pendingRewardAction: MutableState<(() -> Unit)?>,
    showTestAdDialog: MutableState<Boolean>
) {
    playUiTap(state)
    // The chest claim is not run here directly but passed as the reward lambda to
    // triggerRewardedAd, together with the quoted string as the title.
    triggerRewardedAd(adMobManager, activity, viewModel, state, testAdTitle, pendingRewardAction, showTestAdDialog, "Daily Chest (+Rs 237.5)") {
        viewModel.claimHomeBonusChest()
    }
}

private fun onLevelCompleted(
    viewModel: ArrowDashViewModel,
    adMobManager: AdMobManager,
    activity: Activity,
    currentScreen: MutableState<Screen>,
    showHomeEnergyEmptyDialog: MutableState<Boolean>,
    state: State<ArrowDashUiState>,
    diamonds: Double,
    xp: Int,
    autoNext: Boolean
) {
    // The level is recorded first, then the next screen is chosen: with autoNext, a successful
    // energy use makes no navigation call, so the current screen stays, while a failed one falls
    // back to Home with the dialog raised; without autoNext it always returns to Home.
    viewModel.completeLevel(diamonds, xp)
    if (autoNext) {
        val consumed = viewModel.consumeOneEnergyOnPlay()
        if (!consumed) {
            navigateTo(currentScreen, Screen.Home)
            setHomeEnergyEmptyDialog(showHomeEnergyEmptyDialog, true)
        }
    } else {
        navigateTo(currentScreen, Screen.Home)
    }
    // The level is read from state after completeLevel has been called, so the parity check uses
    // whatever value state holds at that moment; for example level 4 gives 4 % 2 == 0 and shows
    // the interstitial, level 5 does not.
    val completedLevel = uiStateOf(state).level
    // Show an interstitial ad on every second level
    if (completedLevel % 2 == 0) {
        adMobManager.showInterstitialAd(activity) {
        }
    }
}

private fun onWatchMissionVideo(
    viewModel: ArrowDashViewModel,
    adMobManager: AdMobManager,
    activity: Activity,
    state: State<ArrowDashUiState>,
    testAdTitle: MutableState<String>,
    pendingRewardAction: MutableState<(() -> Unit)?>,
    showTestAdDialog: MutableState<Boolean>
) {
    // The reward lambda here calls completeWatchVideoTask; the quoted string is only the title
    // passed along with it.
    triggerRewardedAd(adMobManager, activity, viewModel, state, testAdTitle, pendingRewardAction, showTestAdDialog, "Daily Mission Reward (+238 Diamonds)") {
        viewModel.completeWatchVideoTask()
    }
}

private fun onClaimTask(
    viewModel: ArrowDashViewModel,
    state: State<ArrowDashUiState>,
    taskId: String
) {
    // The coin sound plays before the claim and is gated by the soundEnabled flag read from the
    // current state.
    SoundEffectManager.playCoinReward(enabled = uiStateOf(state).soundEnabled)
    viewModel.claimTaskReward(taskId)
}

private fun onNavigate(
    viewModel: ArrowDashViewModel,
    state: State<ArrowDashUiState>,
    currentScreen: MutableState<Screen>,
    showHomeEnergyEmptyDialog: MutableState<Boolean>,
    route: String
) {
    playUiTap(state)
    // Only the exact strings invite and home get their own branches; every other route value,
    // including unknown or empty ones, falls through to the play branch.
    when (route) {
        "invite" -> {
            viewModel.refreshMyAccountDetails()
            navigateTo(currentScreen, Screen.Invite)
        }
        "home" -> {
            navigateTo(currentScreen, Screen.Home)
        }
        else -> {
            // A failed energy use here, unlike onPlayLevel, also navigates to Home before raising
            // the dialog, so the dialog is shown over the home screen.
            val consumed = viewModel.consumeOneEnergyOnPlay()
            if (consumed) {
                navigateTo(currentScreen, Screen.GamePlay)
            } else {
                navigateTo(currentScreen, Screen.Home)
                setHomeEnergyEmptyDialog(showHomeEnergyEmptyDialog, true)
            }
        }
    }
}

private fun onRedeemShop(
    viewModel: ArrowDashViewModel,
    state: State<ArrowDashUiState>,
    diamondCost: Int,
    rewardAmount: Double,
    isOneTime: Boolean
) {
    // Same sound-then-call order as onClaimTask; the cost, reward amount and one-time flag reach
    // redeemShopItem unchanged.
    SoundEffectManager.playCoinReward(enabled = uiStateOf(state).soundEnabled)
    viewModel.redeemShopItem(diamondCost, rewardAmount, isOneTime)
}

private fun onTestAdBonus(
    viewModel: ArrowDashViewModel,
    adMobManager: AdMobManager,
    activity: Activity,
    state: State<ArrowDashUiState>,
    testAdTitle: MutableState<String>,
    pendingRewardAction: MutableState<(() -> Unit)?>,
    showTestAdDialog: MutableState<Boolean>
) {
    // Grants the same reward action as onWatchMissionVideo under a different title, and, unlike
    // onDailyChestClick, plays no tap sound first.
    triggerRewardedAd(adMobManager, activity, viewModel, state, testAdTitle, pendingRewardAction, showTestAdDialog, "Test Ad Bonus (+238 Diamonds)") {
        viewModel.completeWatchVideoTask()
    }
}

private fun onReloadAds(
    adMobManager: AdMobManager,
    viewModel: ArrowDashViewModel,
    s: UiStrings
) {
    // Both ad types are asked to load again before the toast is shown.
    adMobManager.loadRewardedAd()
    adMobManager.loadInterstitialAd()
    viewModel.showToast(s.reloadingAdsToast)
}

@Composable
private fun ColumnScope.energyRefillContent(
    s: UiStrings,
    viewModel: ArrowDashViewModel,
    adMobManager: AdMobManager,
    activity: Activity,
    state: State<ArrowDashUiState>,
    showHomeEnergyEmptyDialog: MutableState<Boolean>,
    testAdTitle: MutableState<String>,
    pendingRewardAction: MutableState<(() -> Unit)?>,
    showTestAdDialog: MutableState<Boolean>
) {
    HeartIconBadge(modifier = Modifier.size(56.dp))
    Spacer(modifier = Modifier.height(10.dp))
    // The prompt text is built from the level in the current state, so it follows the level on
    // each recomposition.
    val refillMsg = s.refillEnergyPrompt(uiStateOf(state).level)
    Text(
        text = refillMsg,
        color = DarkInk,
        fontSize = 14.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = NunitoFontFamily,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(16.dp))

    val refillText = s.refillEnergy
    // The click lambda is kept across recompositions and rebuilt only when the ad manager,
    // activity, state or view model changes.
    val onRefillClick = remember(adMobManager, activity, state, viewModel) {
        {
            // The dialog flag is cleared first, before triggerRewardedAd is called with the refill
            // as its reward lambda.
            setHomeEnergyEmptyDialog(showHomeEnergyEmptyDialog, false)
            triggerRewardedAd(adMobManager, activity, viewModel, state, testAdTitle, pendingRewardAction, showTestAdDialog, "Energy Refill") {
                viewModel.refillEnergy()
            }
        }
    }

    GlossyPillButton(
        text = refillText,
        topColor = GlossyBlueTop,
        bottomColor = GlossyBlueBottom,
        borderColor = GlossyBlueBorder,
        onClick = onRefillClick,
        modifier = Modifier.fillMaxWidth(0.78f),
        height = 50.dp,
        fontSize = 17.sp,
        showAdBadge = true
    )
}

/**
 * Thin accessors over the int state; a write through writeSecondsLeft notifies any composable that
 * read the value through readSecondsLeft.
 */
private fun readSecondsLeft(ref: MutableIntState): Int = ref.intValue

private fun writeSecondsLeft(ref: MutableIntState, value: Int) {
    ref.intValue = value
}

@Composable
private fun ColumnScope.forceUpdateContent(
    s: UiStrings,
    displayMessage: String,
    viewModel: ArrowDashViewModel,
    cfg: RemoteUpdateConfig,
    context: Context
) {
    Icon(
        imageVector = Icons.Filled.SystemUpdate,
        contentDescription = s.forceUpdateTitle,
        modifier = Modifier.size(54.dp),
        tint = HeaderBlueTop
    )

    Spacer(modifier = Modifier.height(10.dp))

    Text(
        text = displayMessage,
        color = DarkInk,
        fontSize = 14.5.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = NunitoFontFamily,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
    )

    Spacer(modifier = Modifier.height(18.dp))

    val buttonText = s.updateNow
    // The click lambda is kept across recompositions and rebuilt only when the config, context,
    // view model or strings change.
    val onDownloadClick = remember(cfg, context, viewModel, s) {
        {
            openUpdateLink(cfg, context, viewModel, s)
        }
    }

    // The test tag gives UI tests a fixed handle on this button.
    GlossyPillButton(
        text = buttonText,
        topColor = GlossyGreenTop,
        bottomColor = GlossyGreenBottom,
        borderColor = GlossyGreenBorder,
        onClick = onDownloadClick,
        modifier = Modifier
            .fillMaxWidth(0.82f)
            .testTag("force_update_button"),
        height = 50.dp,
        fontSize = 17.sp
    )
}

private fun openUpdateLink(
    cfg: RemoteUpdateConfig,
    context: Context,
    viewModel: ArrowDashViewModel,
    s: UiStrings
) {
    // A blank or whitespace-only apkUrl falls back to the fixed default address, so the intent
    // always gets a non-empty URI.
    val url = cfg.apkUrl.ifBlank { "https://downloads.example/app" }
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The new-task flag lets startActivity work from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (e: Exception) {
        // Any failure to start the view intent, such as no app able to handle it, ends in a toast
        // instead of a crash.
        viewModel.showToast(s.couldNotOpenBrowser)
    }
}
