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
    var currentScreenState = remember { mutableStateOf(Screen.Splash) }
    var settingsReturnScreenState = remember { mutableStateOf(Screen.Home) }
    var showHomeEnergyEmptyDialogState = remember { mutableStateOf(false) }
    var pendingOpenMailIdState = remember { mutableStateOf(null as Int?) }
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
    var askedNotificationPermissionState = remember { mutableStateOf(false) }
    // The granted flag is ignored: the view model refresh runs whether the user allows or denies.
    val notificationPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { _: Boolean -> viewModel.refreshAppConfigAndNotify() }
    )
    
    // Restarts on every screen or load change. For example, after loading on Splash nothing
    // happens, but moving to Home restarts the effect and asks on API 33 and later.
    LaunchedEffect(
        currentScreen(currentScreenState),
        currentUiState(uiStateHolder).isLoaded
    ) {
        if (
            currentUiState(uiStateHolder).isLoaded &&
            currentScreen(currentScreenState) != Screen.Splash &&
            currentScreen(currentScreenState) != Screen.SignIn &&
            !isNotificationPermissionAsked(askedNotificationPermissionState) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            // The flag is set before the grant check, so later screen changes never ask again,
            // even when permission was already granted.
            setNotificationPermissionAsked(askedNotificationPermissionState, true)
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
        currentUiState(uiStateHolder).isLoaded
    ) {
        if (
            currentUiState(uiStateHolder).isLoaded &&
            !incomingReferralCode.isNullOrBlank()
        ) {
            viewModel.applyWebsiteReferralCode(incomingReferralCode)
        }
    }
    
    LaunchedEffect(
        incomingMailId,
        currentUiState(uiStateHolder).isLoaded
    ) {
        // Only positive ids are handled; 0 or negative ids are ignored.
        if (
            currentUiState(uiStateHolder).isLoaded &&
            incomingMailId != null &&
            incomingMailId > 0
        ) {
            setPendingOpenMailId(pendingOpenMailIdState, incomingMailId)
            viewModel.refreshAppConfigAndNotify()
            // Signed-in users go straight to Mail; others go to SignIn, and the pending id is kept
            // in both cases.
            setCurrentScreen(currentScreenState, if (currentUiState(uiStateHolder).isSignedIn) Screen.Mail else Screen.SignIn)
            // Tells the caller that the id has been used, once the screen has been chosen.
            onConsumedIncomingMail()
        }
    }

    LaunchedEffect(
        currentUiState(uiStateHolder).isLoaded,
        currentUiState(uiStateHolder).musicEnabled
    ) {
        // Music is synced only after loading, so the setting is not applied before the stored
        // value is known.
        if (currentUiState(uiStateHolder).isLoaded) {
            SoundEffectManager.updateMusicState(currentUiState(uiStateHolder).musicEnabled)
        }
    }

    // Re-registered whenever the owner, the loaded flag or the music setting changes.
    // observeLifecycle must return the onDispose result that ends this block.
    DisposableEffect(
        lifecycleOwner,
        currentUiState(uiStateHolder).isLoaded,
        currentUiState(uiStateHolder).musicEnabled
    ) {
        observeLifecycle(lifecycleOwner, uiStateHolder, this)
    }

    var showTestAdDialogState = remember { mutableStateOf(false) }
    var testAdTitleState = remember { mutableStateOf("") }
    var pendingRewardActionState = remember { mutableStateOf(null as Any?) }

    // Recomputed on each recomposition from the current language, then both provided through
    // LocalAppStrings and passed explicitly.
    val strings = stringsFor(currentUiState(uiStateHolder).language)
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
