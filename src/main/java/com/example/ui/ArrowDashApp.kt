/*
 * Hosts the app's top-level screen state and side effects, then hands everything to
 * ArrowDashContent. The UI state, screen choice, dialog flags and pending mail id are kept as
 * remembered State holders and passed down as holders, so the content can both read and write
 * them. Each effect waits until the UI state reports isLoaded before it acts. Incoming referral
 * codes and mail ids arrive as parameters and are applied once loading finishes.
 */
package com.example.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ads.AdMobManager
import com.example.ads.findActivity
import com.example.audio.SoundEffectManager
import com.example.ui.theme.LocalAppStrings
import com.example.ui.theme.stringsFor
import com.example.viewmodel.ArrowDashViewModel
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.viewmodel.ArrowDashUiState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import com.example.ui.components.GameRibbonDialog
import com.example.ui.screens.AdMobGuideScreen
import com.example.ui.screens.AdminPanelScreen
import com.example.ui.screens.GamePlayScreen
import com.example.ui.screens.GoogleSignInScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.InviteScreen
import com.example.ui.screens.MailScreen
import com.example.ui.screens.SettingScreen
import com.example.ui.screens.ShopScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.screens.TaskScreen
import com.example.ui.screens.DiamondWithdrawScreen
import com.example.ui.screens.MoneyWithdrawScreen
import com.example.ui.theme.CashGreen
import com.example.ui.theme.DisplayBubbleFontFamily
import java.util.Locale

// Composable entry point: collects the UI state, sets up the side effects
// (ads, notification permission, referral code, incoming mail, music) and
// provides the localized strings to the content.
@Composable
fun ArrowDashApp(
    incomingReferralCode: String? = null,
    incomingMailId: Int? = null,
    onConsumedIncomingMail: () -> Unit = {},
    viewModel: ArrowDashViewModel = viewModel()
) {
    // Kept as a State rather than read into a value, so that ArrowDashContent receives the live
    // holder.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val currentScreenState = remember { mutableStateOf(Screen.Splash) }
    val settingsReturnScreenState = remember { mutableStateOf(Screen.Home) }
    val showHomeEnergyEmptyDialogState = remember { mutableStateOf(false) }
    val pendingOpenMailIdState = remember { mutableStateOf<Int?>(null) }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on context, so a new context produces a new activity lookup and a new AdMobManager.
    val activity = remember(key1 = context) { context.findActivity() }
    val adMobManager = remember(key1 = context) { AdMobManager(context) }
    // Keyed on the manager instance, so initialize runs once per manager and runs again only after
    // the context changes.
    LaunchedEffect(adMobManager) {
        adMobManager.initialize()
    }
    val adStatusState = adMobManager.statusMessage.collectAsStateWithLifecycle()
    val rewardedReadyState = adMobManager.rewardedReady.collectAsStateWithLifecycle()
    val askedNotificationPermissionState = remember { mutableStateOf(false) }
    // The granted flag is ignored: the view model refresh runs whether the user allows or denies.
    val notificationPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { _: Boolean -> viewModel.refreshAppConfigAndNotify() }
    )
    
    // Restarts on every screen or load change. For example, after loading on Splash nothing
    // happens, but moving to Home restarts the effect and asks on API 33 and later.
    LaunchedEffect(
        currentScreenOf(currentScreenState),
        uiStateOf(uiStateHolder).isLoaded
    ) {
        if (
            uiStateOf(uiStateHolder).isLoaded &&
            currentScreenOf(currentScreenState) != Screen.Splash &&
            currentScreenOf(currentScreenState) != Screen.SignIn &&
            !askedNotificationPermissionOf(askedNotificationPermissionState) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            // The flag is set before the grant check, so later screen changes never ask again,
            // even when permission was already granted.
            setAskedNotificationPermission(askedNotificationPermissionState, true)
            val permission = Manifest.permission.POST_NOTIFICATIONS
            val alreadyGranted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            if (!alreadyGranted) {
                notificationPermLauncher.launch(permission)
            }
        }
    }

    // A code that arrives before loading finishes is held back until isLoaded turns true; null or
    // blank codes are skipped.
    LaunchedEffect(
        incomingReferralCode,
        uiStateOf(uiStateHolder).isLoaded
    ) {
        if (
            uiStateOf(uiStateHolder).isLoaded &&
            !incomingReferralCode.isNullOrBlank()
        ) {
            viewModel.applyWebsiteReferralCode(incomingReferralCode)
        }
    }
    
    LaunchedEffect(
        incomingMailId,
        uiStateOf(uiStateHolder).isLoaded
    ) {
        // Only positive ids are handled; 0 or negative ids are ignored.
        if (
            uiStateOf(uiStateHolder).isLoaded &&
            incomingMailId != null &&
            incomingMailId > 0
        ) {
            setPendingOpenMailId(pendingOpenMailIdState, incomingMailId)
            viewModel.refreshAppConfigAndNotify()
            // Signed-in users go straight to Mail; others go to SignIn, and the pending id is kept
            // in both cases.
            setCurrentScreen(currentScreenState, if (uiStateOf(uiStateHolder).isSignedIn) Screen.Mail else Screen.SignIn)
            // Tells the caller that the id has been used, once the screen has been chosen.
            onConsumedIncomingMail()
        }
    }

    LaunchedEffect(
        uiStateOf(uiStateHolder).isLoaded,
        uiStateOf(uiStateHolder).musicEnabled
    ) {
        // Music is synced only after loading, so the setting is not applied before the stored
        // value is known.
        if (uiStateOf(uiStateHolder).isLoaded) {
            SoundEffectManager.updateMusicState(uiStateOf(uiStateHolder).musicEnabled)
        }
    }

    // Re-registered whenever the owner, the loaded flag or the music setting changes.
    // lifecycleMusicEffect must return the onDispose result that ends this block.
    DisposableEffect(
        lifecycleOwner,
        uiStateOf(uiStateHolder).isLoaded,
        uiStateOf(uiStateHolder).musicEnabled
    ) {
        lifecycleMusicEffect(lifecycleOwner, uiStateHolder)
    }

    val showTestAdDialogState = remember { mutableStateOf(false) }
    val testAdTitleState = remember { mutableStateOf("") }
    val pendingRewardActionState = remember { mutableStateOf<(() -> Unit)?>(null) }

    // Recomputed on each recomposition from the current language, then both provided through
    // LocalAppStrings and passed explicitly.
    val strings = stringsFor(uiStateOf(uiStateHolder).language)
    CompositionLocalProvider(LocalAppStrings provides strings) {
        ArrowDashContent(
            strings,
            uiStateHolder,
            viewModel,
            adMobManager,
            activity,
            currentScreenState,
            pendingOpenMailIdState,
            showHomeEnergyEmptyDialogState,
            settingsReturnScreenState,
            testAdTitleState,
            pendingRewardActionState,
            showTestAdDialogState,
            adStatusState,
            rewardedReadyState,
            context
        )
    }
}

/*
 * Routes the ArrowDashApp screen callbacks to the view model and to navigation state, and renders
 * the bodies of the energy refill and forced update dialogs. Most handlers first play a tap or
 * coin sound, then call the view model, then either write the new screen through navigateTo or
 * raise the empty-energy dialog flag. Every path that starts a level first asks
 * consumeOneEnergyOnPlay, and a false result raises the empty-energy dialog instead of opening
 * gameplay. Reward flows go through triggerRewardedAd with a title and a reward lambda, sharing
 * the testAdTitle, pendingRewardAction and showTestAdDialog states held by the caller.
 */
// This part holds the event handlers wired into the ArrowDashApp screens (sign-in, level
// completion, navigation, shop redemption, rewarded ads, task claims), the composable content
// of the energy refill and forced update dialogs, small helpers for the seconds counter
// and the update link opener.
// Members used here but declared in the other parts:
// fun ArrowDashApp(incomingReferralCode: String?, incomingMailId: Int?, onConsumedIncomingMail: () -> Unit, viewModel: ArrowDashViewModel)
// fun uiStateOf(state: State<ArrowDashUiState>): ArrowDashUiState
// fun setCurrentScreen(currentScreen: MutableState<Screen>, screen: Screen)
// fun setShowHomeEnergyEmptyDialog(showHomeEnergyEmptyDialog: MutableState<Boolean>, value: Boolean)
// fun pendingOpenMailIdOf(pendingOpenMailId: MutableState<Int?>): Int?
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
    val target = if (pendingOpenMailIdOf(pendingOpenMailId) != null) Screen.Mail else Screen.Home
    setCurrentScreen(currentScreen, target)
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
        setCurrentScreen(currentScreen, Screen.GamePlay)
    } else {
        setShowHomeEnergyEmptyDialog(showHomeEnergyEmptyDialog, true)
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
    setCurrentScreen(currentScreen, Screen.MoneyWithdraw)
}

private fun onOpenDiamondWithdraw(
    viewModel: ArrowDashViewModel,
    state: State<ArrowDashUiState>,
    currentScreen: MutableState<Screen>
) {
    playUiTap(state)
    viewModel.refreshMyAccountDetails()
    setCurrentScreen(currentScreen, Screen.DiamondWithdraw)
}

private fun onOpenInvite(
    viewModel: ArrowDashViewModel,
    state: State<ArrowDashUiState>,
    currentScreen: MutableState<Screen>
) {
    playUiTap(state)
    viewModel.refreshMyAccountDetails()
    setCurrentScreen(currentScreen, Screen.Invite)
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
            setCurrentScreen(currentScreen, Screen.Home)
            setShowHomeEnergyEmptyDialog(showHomeEnergyEmptyDialog, true)
        }
    } else {
        setCurrentScreen(currentScreen, Screen.Home)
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
            setCurrentScreen(currentScreen, Screen.Invite)
        }
        "home" -> {
            setCurrentScreen(currentScreen, Screen.Home)
        }
        else -> {
            // A failed energy use here, unlike onPlayLevel, also navigates to Home before raising
            // the dialog, so the dialog is shown over the home screen.
            val consumed = viewModel.consumeOneEnergyOnPlay()
            if (consumed) {
                setCurrentScreen(currentScreen, Screen.GamePlay)
            } else {
                setCurrentScreen(currentScreen, Screen.Home)
                setShowHomeEnergyEmptyDialog(showHomeEnergyEmptyDialog, true)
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
            setShowHomeEnergyEmptyDialog(showHomeEnergyEmptyDialog, false)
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

/*
 * Thin getters and setters wrap the Compose state holders for the current screen, the settings
 * return screen, dialog flags, a pending mail id and a deferred reward action, so callers read and
 * write them through functions rather than `.value`. Background music is wired to the host
 * lifecycle through a `DisposableEffect` observer that reads the UI state at each event. A
 * rewarded-ad request either pays out at once or stores the same payout as a pending action behind
 * a test ad dialog. A click sound helper respects the sound setting.
 */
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

/*
 * Runs the whole app UI from a single composable: it reads ArrowDashViewModel's uiState, draws
 * exactly one screen chosen by a remembered Screen value, and places a timed status toast plus up
 * to three dialogs (out of energy, simulated reward video, forced update) over it. Navigation is a
 * plain write to currentScreen from screen callbacks, with no back stack, so every back target is
 * fixed in this code. Rewarded actions from every screen go through triggerRewardedAd,
 * which shows a real ad or, on test devices, fills the shared testAdTitle, pendingRewardAction and
 * showTestAdDialog states that the simulated dialog then consumes.
 */
/*
 * Root of the app: routes between screens and shows the overlay dialogs
 * and the status toast.
 */
@Composable
internal fun ArrowDashContent(
    strings: UiStrings,
    stateHolder: State<ArrowDashUiState>,
    viewModel: ArrowDashViewModel,
    adMobManager: AdMobManager,
    activity: Activity,
    currentScreen: MutableState<Screen>,
    pendingOpenMailId: MutableState<Int?>,
    showHomeEnergyEmptyDialog: MutableState<Boolean>,
    settingsReturnScreen: MutableState<Screen>,
    testAdTitle: MutableState<String>,
    pendingRewardAction: MutableState<(() -> Unit)?>,
    showTestAdDialog: MutableState<Boolean>,
    adStatusMessage: State<String>,
    rewardedReady: State<Boolean>,
    context: Context
) {
    // Each emission of uiState recomposes this function, and every branch and callback below reads
    // this snapshot called state.
    val state = uiStateOf(stateHolder)

    // The Box stacks the current screen under the status toast, which is aligned to the top center
    // inside the same Box.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // Each branch draws one screen. Its callbacks change currentScreen to navigate and call
        // the view model for everything else.
        when (currentScreen.value) {
            Screen.Splash -> {
                SplashScreen(
                    onFinished = {
                        currentScreen.value = when {
                            !state.isSignedIn -> {
                                Screen.SignIn
                            }
                            pendingOpenMailId.value != null -> {
                                Screen.Mail
                            }
                            else -> {
                                Screen.Home
                            }
                        }
                    }
                )
            }
            Screen.SignIn -> {
                GoogleSignInScreen(
                    state.userName,
                    state.userEmail,
                    { displayName, accountEmail, idToken ->
                        // Navigation happens right after the sign-in call and does not depend on
                        // any result from it. Later changes reach this composable only through
                        // uiState.
                        onSignInWithGoogle(viewModel, stateHolder, currentScreen, pendingOpenMailId, displayName, accountEmail, idToken)
                    },
                    { msg ->
                        viewModel.showToast(
                            msg
                        )
                    }
                )
            }
            Screen.Home -> {
                // The unread badge is on when at least one mail has isRead false; an empty inbox
                // gives false.
                val hasUnreadMail = state.mails.any { !it.isRead }
                // Whether the daily chest was claimed is checked against the view model's current
                // date key, so the value can change when that key changes.
                val dailyChestClaimedToday = state.lastDailyChestDay == viewModel.todayDateKey()
                HomeScreen(
                    money = state.money,
                    diamonds = state.diamonds,
                    tickets = state.tickets,
                    energy = state.energy,
                    nextHeartSeconds = state.nextHeartSeconds,
                    level = state.level,
                    userName = state.userName,
                    hasUnreadMail = hasUnreadMail,
                    dailyChestClaimedToday = dailyChestClaimedToday,
                    clubRank = state.clubRank,
                    clubTierName = state.clubTierName,
                    clubPoints = state.clubPoints,
                    clubLeaderboard = state.clubLeaderboard,
                    onPlay = {
                        onPlayLevel(viewModel, stateHolder, currentScreen, showHomeEnergyEmptyDialog)
                    },
                    onEnergyEmpty = {
                        playUiTap(stateHolder)
                        showHomeEnergyEmptyDialog.value = true
                    },
                    onSettings = {
                        playUiTap(stateHolder)
                        settingsReturnScreen.value = Screen.Home
                        currentScreen.value = Screen.Setting
                    },
                    onWithdraw = {
                        onOpenMoneyWithdraw(viewModel, stateHolder, currentScreen)
                    },
                    onDiamondWithdraw = {
                        onOpenDiamondWithdraw(viewModel, stateHolder, currentScreen)
                    },
                    onShop = {
                        playUiTap(stateHolder)
                        viewModel.refreshMyAccountDetails()
                        currentScreen.value = Screen.Shop
                    },
                    onTask = {
                        playUiTap(stateHolder)
                        currentScreen.value = Screen.Task
                    },
                    onInvite = {
                        onOpenInvite(viewModel, stateHolder, currentScreen)
                    },
                    onMail = {
                        playUiTap(stateHolder)
                        currentScreen.value = Screen.Mail
                    },
                    onDailyChest = {
                        onDailyChestClick(stateHolder, viewModel, adMobManager, activity, testAdTitle, pendingRewardAction, showTestAdDialog)
                    },
                    onRefreshClub = {
                        viewModel.refreshClubLeaderboard()
                    }
                )
            }
            // onPause does nothing here, and onResult reports the match to onLevelFinished before
            // returning to Home. The Dash Bonus reason formats coins with Locale.US and two
            // decimals, so 1.5 becomes "Dash Bonus (+Rs1.50)" with a dot separator whatever the
            // device locale.
            Screen.GamePlay -> {
                GamePlayScreen(
                    level = state.level,
                    money = state.money,
                    diamonds = state.diamonds,
                    energy = state.energy,
                    soundEnabled = state.soundEnabled,
                    onBackHome = {
                        currentScreen.value = Screen.Home
                    },
                    onOpenSettings = {
                        playUiTap(stateHolder)
                        settingsReturnScreen.value = Screen.GamePlay
                        currentScreen.value = Screen.Setting
                    },
                    onArrowEscaped = {
                        viewModel.onArrowEscapedReward()
                    },
                    onLevelCompleted = { baseCash, multiplier, autoNext ->
                        onLevelCompleted(viewModel, adMobManager, activity, currentScreen, showHomeEnergyEmptyDialog, stateHolder, baseCash, multiplier, autoNext)
                    },
                    onClaimMatchBonus = { coins, diamondBonus, ticketBonus ->
                        triggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = stateHolder,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            rewardLabel = "Dash Bonus (+Rs" + String.format(
                                Locale.US,
                                "%.2f",
                                coins
                            ) + ")",
                            onRewardEarned = {
                                viewModel.claimMatchBonus(coins, diamondBonus, ticketBonus)
                            }
                        )
                    },
                    onTriggerRewardedAd = { reason, onReward ->
                        triggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = stateHolder,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            rewardLabel = reason,
                            onRewardEarned = {
                                // The reason text decides which reward is granted on top of the caller's own
                                when {
                                    // Matching is case-sensitive and tested in order, so a reason
                                    // holding both "Energy" and "Chest" only refills energy. A
                                    // reason holding neither grants nothing extra, and the
                                    // caller's onReward runs in every case.
                                    reason.contains("Energy") -> {
                                        viewModel.refillEnergy()
                                    }
                                    reason.contains("Chest") -> {
                                        viewModel.claimHomeBonusChest()
                                    }
                                }
                                onReward()
                            }
                        )
                    },
                    onBoosterUsed = {
                        viewModel.recordBoosterUsed()
                    },
                    onShowMessage = { message ->
                        viewModel.showToast(message)
                    }
                )
            }
            // Back always returns to Home, even when Invite was opened from Shop or one of the
            // withdraw screens.
            Screen.Invite -> {
                InviteScreen(
                    inviteCode = state.inviteCode,
                    inviterCode = state.inviterCode,
                    websitePickedReferral = state.websitePickedReferral,
                    referrals = state.referrals,
                    onBack = {
                        currentScreen.value = Screen.Home
                    },
                    onActivateCode = { code ->
                        viewModel.activateInviterCode(code)
                    },
                    onShareSent = {
                        viewModel.recordInviteShareSent()
                    },
                    onToast = { message ->
                        viewModel.showToast(message)
                    }
                )
            }
            Screen.Task -> {
                // TaskScreen takes its task list from viewModel.getTasks(), and its cooldown from
                // coolTimeSeconds.
                TaskScreen(
                    coolTimeSeconds = state.coolTimeSeconds,
                    tasks = viewModel.getTasks(),
                    onBack = {
                        currentScreen.value = Screen.Home
                    },
                    onWatchVideoTask = {
                        onWatchMissionVideo(viewModel, adMobManager, activity, stateHolder, testAdTitle, pendingRewardAction, showTestAdDialog)
                    },
                    onClaimTask = { taskId ->
                        onClaimTask(viewModel, stateHolder, taskId)
                    },
                    onNavigateTaskTarget = { route ->
                        onNavigate(viewModel, stateHolder, currentScreen, showHomeEnergyEmptyDialog, route)
                    }
                )
            }
            // Invite refreshes account details before navigating, as the withdraw screens do, and
            // purchases go straight to redeemShopItem with no ad step.
            Screen.Shop -> {
                ShopScreen(
                    tickets = state.tickets,
                    redeemedOnceOffer = state.redeemedOnceOffer,
                    onBack = {
                        currentScreen.value = Screen.Home
                    },
                    onGetMoreTickets = {
                        onOpenInvite(viewModel, stateHolder, currentScreen)
                    },
                    onRedeem = { ticketCost, rewardValue, isOnce ->
                        onRedeemShop(viewModel, stateHolder, ticketCost, rewardValue, isOnce)
                    }
                )
            }
            // initialOpenMailId passes the pending id so MailScreen can open that mail at once.
            // onOpenGuide leads to AdMobGuide, whose back button goes to Setting rather than Mail.
            Screen.Mail -> {
                MailScreen(
                    mails = state.mails,
                    initialOpenMailId = pendingOpenMailIdOf(pendingOpenMailId),
                    onConsumedInitialMail = {
                        setPendingOpenMailId(pendingOpenMailId, null)
                    },
                    onBack = {
                        currentScreen.value = Screen.Home
                    },
                    onMarkRead = { mailId ->
                        viewModel.markMailRead(mailId)
                    },
                    onClearRead = {
                        viewModel.clearReadMails()
                    },
                    onOpenGuide = {
                        currentScreen.value = Screen.AdMobGuide
                    }
                )
            }
            // Back reads settingsReturnScreen when pressed, so Settings returns to Home or
            // GamePlay depending on which one opened it last.
            Screen.Setting -> {
                SettingScreen(
                    userName = state.userName,
                    userEmail = state.userEmail,
                    musicEnabled = state.musicEnabled,
                    soundEnabled = state.soundEnabled,
                    currentLanguage = state.language,
                    isAdmin = state.isAdmin,
                    onBack = {
                        currentScreen.value = settingsReturnScreen.value
                    },
                    onToggleMusic = {
                        viewModel.toggleMusic()
                    },
                    onToggleSound = {
                        viewModel.toggleSound()
                    },
                    onSelectLanguage = { languageCode ->
                        viewModel.setLanguage(languageCode)
                    },
                    onOpenMoneyDetails = {
                        onOpenMoneyWithdraw(viewModel, stateHolder, currentScreen)
                    },
                    onOpenDiamondDetails = {
                        onOpenDiamondWithdraw(viewModel, stateHolder, currentScreen)
                    },
                    onOpenBonusExchange = {
                        currentScreen.value = Screen.Shop
                    },
                    onOpenAdminPanel = {
                        if (state.isAdmin) {
                            // Admin rights are checked here at click time and again when the
                            // AdminPanel branch is drawn.
                            currentScreen.value = Screen.AdminPanel
                        }
                    },
                    onSignOut = {
                        viewModel.signOut()
                        currentScreen.value = Screen.SignIn
                    }
                )
            }
            // A full cash withdrawal is requested directly, but a ticket tier withdrawal needs a
            // rewarded ad first: requestTicketTierWithdraw runs only inside onReward, once the ad
            // or simulated dialog grants it.
            Screen.MoneyWithdraw -> {
                MoneyWithdrawScreen(
                    money = state.money,
                    tickets = state.tickets,
                    activityPercent = state.activityPercent,
                    cashExchangeRatePercent = state.cashExchangeRatePercent,
                    phoneNumber = state.phoneNumber,
                    accountName = state.accountName,
                    walletProvider = state.walletProvider,
                    records = state.records,
                    onSaveMethod = { provider, phone, account ->
                        viewModel.saveWithdrawalMethod(provider, phone, account)
                    },
                    onBack = {
                        currentScreen.value = Screen.Home
                    },
                    onTask = {
                        currentScreen.value = Screen.Task
                    },
                    onInvite = {
                        viewModel.refreshMyAccountDetails()
                        currentScreen.value = Screen.Invite
                    },
                    onFullCashWithdraw = {
                        viewModel.requestFullCashWithdraw()
                    },
                    onTierWithdraw = { tier ->
                        triggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = stateHolder,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            rewardLabel = "Ticket Cashout (${tier.label})",
                            onRewardEarned = {
                                viewModel.requestTicketTierWithdraw(tier)
                            }
                        )
                    }
                )
            }
            // This screen shares phone number, account name, wallet provider and records with the
            // money withdraw screen, and saves them through the same saveWithdrawalMethod.
            Screen.DiamondWithdraw -> {
                DiamondWithdrawScreen(
                    diamonds = state.diamonds,
                    phoneNumber = state.phoneNumber,
                    accountName = state.accountName,
                    walletProvider = state.walletProvider,
                    records = state.records,
                    onSaveMethod = { provider, phone, account ->
                        viewModel.saveWithdrawalMethod(provider, phone, account)
                    },
                    onBack = {
                        currentScreen.value = Screen.Home
                    },
                    onTask = {
                        currentScreen.value = Screen.Task
                    },
                    onInvite = {
                        viewModel.refreshMyAccountDetails()
                        currentScreen.value = Screen.Invite
                    },
                    onRequest = {
                        viewModel.requestDiamondWithdraw()
                    }
                )
            }
            // The refresh button starts a new ad load and shows the refreshed toast right away,
            // without waiting for the load to finish; readiness appears later through
            // rewardedReady.
            Screen.AdMobGuide -> {
                AdMobGuideScreen(
                    adStatusMessage.value,
                    rewardedReady.value,
                    onWatch = {
                        onTestAdBonus(viewModel, adMobManager, activity, stateHolder, testAdTitle, pendingRewardAction, showTestAdDialog)
                    },
                    onRefresh = {
                        onReloadAds(adMobManager, viewModel, strings)
                    },
                    onBack = {
                        currentScreen.value = Screen.Setting
                    }
                )
            }
            Screen.AdminPanel -> {
                // The panel is drawn only while isAdmin is true, so losing admin rights while the
                // panel is open takes the else branch on the next recomposition.
                if (state.isAdmin) {
                    AdminPanelScreen(
                        state.userEmail,
                        1,
                        adminDashboard = state.adminDashboard,
                        adminLoading = state.adminLoading,
                        onLoad = { viewModel.loadAdminDashboard() },
                        onUpdateWithdrawal = { id, status ->
                            viewModel.adminUpdateWithdrawalStatus(id, status)
                        },
                        onSaveForceUpdate = { minVc, testerUrl, msgEn, msgUr ->
                            viewModel.adminSaveForceUpdate(minVc, testerUrl, msgEn, msgUr)
                        },
                        onSendNotice = { title, sender, body ->
                            viewModel.adminSendInboxNotice(title, sender, body)
                        },
                        onDeleteNotice = { mailId ->
                            viewModel.adminDeleteInboxNotice(mailId)
                        },
                        onToast = { viewModel.showToast(it) },
                        onBack = { currentScreen.value = Screen.Setting }
                    )
                } else {
                    // Non-admins who land here are sent back to the settings screen
                    LaunchedEffect(Unit) {
                        // The redirect runs in LaunchedEffect, after composition, rather than
                        // writing state while composing. The Unit key makes it run once each time
                        // this branch is entered.
                        currentScreen.value = Screen.Setting
                    }
                }
            }
        }

        // Copying the toast into a local val lets the null check smart-cast it to String for Text
        // below.
        val statusToast = state.statusToast

        if (statusToast != null) {
            // The effect is keyed on the message text, so a different message cancels the old
            // timer and starts a new 2600 ms one. The same text set again while still showing
            // keeps the running timer, and a message that arrives after clearToast has cleared
            // it starts fresh.
            LaunchedEffect(
                statusToast
            ) {
                kotlinx.coroutines.delay(
                    2600
                )
                // clearToast runs only if the delay finishes uninterrupted; a timer cancelled by
                // a new message never clears that newer message.
                viewModel.clearToast()
            }
            // Modifier order sets the layout: status bar inset and the 24/64/24 dp padding act as
            // outer margin before the rounded background is painted, and the 18 by 10 dp padding
            // after it is the pill's inner spacing.
            Box(
                modifier = Modifier.align(
                    Alignment.TopCenter
                ).statusBarsPadding().padding(
                    start = 24.0.dp,
                    top = 64.0.dp,
                    end = 24.0.dp
                ).background(
                    color = DarkInk.copy(
                        alpha = 0.95f
                    ),
                    shape = RoundedCornerShape(
                        20.0.dp
                    )
                ).padding(
                    horizontal = 18.0.dp,
                    vertical = 10.0.dp
                )
            ) {
                Text(
                    text = statusToast,
                    color = Color.White,
                    fontSize = 13.5.sp,
                    fontFamily = DisplayBubbleFontFamily,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    // The dialog is composed outside the Box, after the screen, and shows whatever screen is
    // current while its flag is true.
    if (showHomeEnergyEmptyDialog.value) {
        val outOfEnergyTitle = strings.outOfEnergyTitle
        // The watch button hides this dialog before asking for the ad, so on a test device the
        // simulated dialog does not open on top of it; only energy refill is granted on reward.
        GameRibbonDialog(
            title = outOfEnergyTitle,
            onDismiss = {
                showHomeEnergyEmptyDialog.value = false
            },
            dismissOnBackPress = true,
            content = {
                energyRefillContent(
                    strings, viewModel, adMobManager, activity, stateHolder, showHomeEnergyEmptyDialog,
                    testAdTitle, pendingRewardAction, showTestAdDialog
                )
            }
        )
    }
    // The simulated reward dialog reads the shared testAdTitle and pendingRewardAction set by
    // triggerRewardedAd.
    if (showTestAdDialog.value) {
        // The counter is remembered inside this if, so it is dropped when the dialog closes and
        // every new showing starts again at 3.
        val secondsLeft = remember {
            mutableIntStateOf(
                3
            )
        }

        LaunchedEffect(
            Unit
        ) {
            // The loop takes one second off per tick and stops at 0, so the countdown lasts about
            // three seconds. It is cancelled if the dialog closes sooner.
            while (secondsLeft.intValue > 0) {
                kotlinx.coroutines.delay(
                    1000L
                )
                secondsLeft.intValue = secondsLeft.intValue - 1
            }
        }
        // The bar shows (3 - secondsLeft) / 3: 3 gives 0, 2 gives about 0.33, 1 about 0.67 and 0
        // gives 1. The status text and button label change from countdown text to claim text at 0,
        // and the button is enabled only at 0.
        val bonusVideoTitle = strings.bonusVideoTitle
        // Dismissing throws away the pending action without running it. Claiming hides the dialog,
        // runs the stored action if one is set, and then clears it.
        GameRibbonDialog(
            title = bonusVideoTitle,
            onDismiss = {
                showTestAdDialog.value = false
                pendingRewardAction.value = null
            },
            dismissOnBackPress = true,
            content = {
                val unlockingText = strings.unlockingFmt(testAdTitle.value)
                Text(
                    text = unlockingText,
                    color = CashGreen,
                    fontSize = 16.sp,
                    fontFamily = DisplayBubbleFontFamily,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(12.0.dp))
                LinearProgressIndicator(
                    progress = {
                        (3 - secondsLeft.intValue) / 3.0f
                    },
                    modifier = Modifier.fillMaxWidth().height(
                        10.0.dp
                    ),
                    color = HeaderBlueTop
                )
                Spacer(Modifier.height(10.0.dp))
                val statusText = if (secondsLeft.intValue > 0) strings.loadingRewardFmt(secondsLeft.intValue) else strings.readyClaimReward
                Text(
                    text = statusText,
                    color = DarkInk,
                    fontSize = 13.sp,
                    fontFamily = NunitoFontFamily,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(16.0.dp))
                val buttonText = if (secondsLeft.intValue > 0) strings.waitFmt(secondsLeft.intValue) else strings.claimRewardBtn
                GlossyPillButton(
                    text = buttonText,
                    topColor = GlossyGreenTop,
                    bottomColor = GlossyGreenBottom,
                    borderColor = GlossyGreenBorder,
                    onClick = {
                        showTestAdDialog.value = false
                        val action = pendingRewardAction.value
                        action?.invoke()
                        pendingRewardAction.value = null
                    },
                    modifier = Modifier.fillMaxWidth(
                        0.78f
                    ),
                    height = 50.0.dp,
                    fontSize = 17.sp,
                    enabled = secondsLeft.intValue == 0
                )
            }
        )
    }
    // The update dialog appears on every screen except Splash for users who are not admins. Its
    // empty onDismiss and both dismiss flags set to false mean it cannot be closed from inside the
    // app.
    if (state.requiresForceUpdate && !state.isAdmin && currentScreen.value != Screen.Splash) {
        // This relies on forceUpdateConfig being non-null whenever requiresForceUpdate is true; a
        // null value makes !! throw NullPointerException.
        val cfg = state.forceUpdateConfig!!
        // The Roman Urdu or English message is chosen from strings.isUrdu. A blank message in
        // either language falls back to strings.forceUpdateDefaultMsg.
        val updateMsg = if (strings.isUrdu) {
            cfg.messageRomanUrdu.ifBlank { strings.forceUpdateDefaultMsg }
        } else {
            cfg.messageEn.ifBlank { strings.forceUpdateDefaultMsg }
        }
        val forceUpdateTitle = strings.forceUpdateTitle
        GameRibbonDialog(
            title = forceUpdateTitle,
            onDismiss = {
            },
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            content = {
                forceUpdateContent(strings, updateMsg, viewModel, cfg, context)
            }
        )
    }
}
