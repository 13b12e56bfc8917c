/*
 * Runs the whole app UI from a single composable: it reads ArrowDashViewModel's uiState, draws
 * exactly one screen chosen by a remembered Screen value, and places a timed status toast plus up
 * to three dialogs (out of energy, simulated reward video, forced update) over it. Navigation is a
 * plain write to currentScreen from screen callbacks, with no back stack, so every back target is
 * fixed in this code. Rewarded actions from every screen go through arrowDashAppTriggerRewardedAd,
 * which shows a real ad or, on test devices, fills the shared testAdTitle, pendingRewardAction and
 * showTestAdDialog states that the simulated dialog then consumes.
 */
package com.example.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ads.AdMobManager
import com.example.ui.components.GameRibbonDialog
import com.example.ui.components.GlossyPillButton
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
import com.example.ui.theme.DarkInk
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.HeaderBlueTop
import com.example.ui.theme.NunitoFontFamily
import com.example.viewmodel.ArrowDashUiState
import com.example.viewmodel.ArrowDashViewModel
import java.util.Locale

/*
 * Root of the app: routes between screens and shows the overlay dialogs
 * and the status toast.
 */
@Composable
fun ArrowDashApp() {
    // viewModel() returns the instance owned by the nearest ViewModelStoreOwner, so the same view
    // model and its state outlive recompositions.
    val viewModel: ArrowDashViewModel = viewModel()
    // Each emission of uiState recomposes this function, and every branch and callback below reads
    // this snapshot called state.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // This is null when the composition's context is not an Activity;
    // arrowDashAppTriggerRewardedAd then shows a toast and does not try to show an ad.
    val activity = context as? Activity
    val strings = state.strings
    // remember keeps one AdMobManager for the life of this composition, so its loaded ad and
    // status flows survive recompositions instead of being rebuilt each frame.
    val adMobManager = remember {
        AdMobManager(context)
    }

    // The starting screen is chosen once, on first composition: signed-out users start on SignIn
    // and signed-in users on Splash. Later changes to isSignedIn do not re-route on their own;
    // only the navigation callbacks below move between screens.
    val currentScreen = remember {
        mutableStateOf(
            when {
                !state.isSignedIn -> {
                    Screen.SignIn
                }
                else -> {
                    Screen.Splash
                }
            }
        )
    }

    // When non-null, splash and sign-in send the user to Mail rather than Home, and MailScreen
    // gets it as the mail to open; MailScreen's onDismissOpen sets it back to null.
    val pendingOpenMailId = remember {
        mutableStateOf<Int?>(null)
    }

    // Set by Home's onPlay when there is not enough energy and by onEnergyEmpty; cleared by
    // dismissing the dialog or by its watch-ad button.
    val showHomeEnergyEmptyDialog = remember {
        mutableStateOf(false)
    }

    // Records which screen opened Settings so that Settings' back button returns there. Only Home
    // and GamePlay write it, so screens that return to Settings (AdMobGuide, AdminPanel) leave it
    // as it was, and it starts as Home.
    val settingsReturnScreen = remember {
        mutableStateOf(
            Screen.Home
        )
    }

    // Holds the reason text of the last rewarded request that fell back to the simulated dialog;
    // the dialog formats it through strings.unlockingFmt.
    val testAdTitle = remember {
        mutableStateOf(
            ""
        )
    }

    // Holds the reward callback until the simulated dialog's claim button runs it. Both dismissing
    // the dialog and claiming reset it to null, so one request grants its reward at most once.
    val pendingRewardAction = remember {
        mutableStateOf<(() -> Unit)?>(
            null
        )
    }

    // Setting this to true brings up the simulated reward dialog; arrowDashAppTriggerRewardedAd
    // sets it, and the dialog's dismiss and claim handlers clear it.
    val showTestAdDialog = remember {
        mutableStateOf(
            false
        )
    }

    // These follow AdMobManager's flows for ad status and rewarded readiness; only the AdMobGuide
    // screen reads them.
    val adStatusMessage = adMobManager.adStatusMessage.collectAsState()

    val rewardedReady = adMobManager.rewardedInterstitialReady.collectAsState()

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
                    state.inviterCode,
                    state.userName,
                    state.userEmail,
                    { accountEmail, displayName, inviterCodeRaw ->
                        viewModel.signIn(
                            accountEmail = accountEmail,
                            displayName = displayName,
                            inviterCodeRaw = inviterCodeRaw
                        )
                        // Navigation happens right after the signIn call and does not depend on
                        // any result from it. Later changes reach this composable only through
                        // uiState.
                        currentScreen.value = if (pendingOpenMailId.value != null) Screen.Mail else Screen.Home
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
                val dailyChestClaimedToday = state.isDailyChestClaimedToday(viewModel.todayDateKey())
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
                        if (viewModel.ensureEnergyForPlay()) {
                            // The Boolean from ensureEnergyForPlay gates the game: true moves to
                            // GamePlay, false opens the out-of-energy dialog and the user stays on
                            // Home.
                            currentScreen.value = Screen.GamePlay
                        } else {
                            showHomeEnergyEmptyDialog.value = true
                        }
                    },
                    onEnergyEmpty = {
                        arrowDashAppPlayUiTap(state)
                        showHomeEnergyEmptyDialog.value = true
                    },
                    onSettings = {
                        arrowDashAppPlayUiTap(state)
                        settingsReturnScreen.value = Screen.Home
                        currentScreen.value = Screen.Setting
                    },
                    onBoost = {
                        if (viewModel.consumeBoostForTimeTrial()) {
                            // Boost opens the game only when consumeBoostForTimeTrial returns
                            // true; otherwise the user stays on Home with no dialog.
                            currentScreen.value = Screen.GamePlay
                        }
                    },
                    onWithdraw = {
                        arrowDashAppPlayUiTap(state)
                        viewModel.refreshMyAccountDetails()
                        currentScreen.value = Screen.MoneyWithdraw
                    },
                    onShop = {
                        viewModel.refreshMyAccountDetails()
                        currentScreen.value = Screen.Shop
                    },
                    onTask = {
                        arrowDashAppPlayUiTap(state)
                        currentScreen.value = Screen.Task
                    },
                    onShopTab = {
                        arrowDashAppPlayUiTap(state)
                        currentScreen.value = Screen.Shop
                    },
                    onMail = {
                        arrowDashAppPlayUiTap(state)
                        currentScreen.value = Screen.Mail
                    },
                    onRewardedBonus = {
                        arrowDashAppTriggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = state,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            reason = state.strings.claimHomeBonus,
                            onReward = {
                                viewModel.claimHomeRewardedBonus()
                            }
                        )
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
                    onBack = {
                        currentScreen.value = Screen.Home
                    },
                    onSettings = {
                        arrowDashAppPlayUiTap(state)
                        settingsReturnScreen.value = Screen.GamePlay
                        currentScreen.value = Screen.Setting
                    },
                    onPause = {
                    },
                    onResult = { earnedMoney, earnedDiamonds, levelCleared ->
                        viewModel.onLevelFinished(
                            earnedMoney,
                            earnedDiamonds,
                            levelCleared
                        )
                        currentScreen.value = Screen.Home
                    },
                    onRewardedBonus = { coins, diamondBonus, ticketBonus ->
                        arrowDashAppTriggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = state,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            reason = "Dash Bonus (+Rs" + String.format(
                                Locale.US,
                                "%.2f",
                                coins
                            ) + ")",
                            onReward = {
                                viewModel.claimMatchBonus(coins, diamondBonus, ticketBonus)
                            }
                        )
                    },
                    onRewardedReason = { reason, onReward ->
                        arrowDashAppTriggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = state,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            reason = reason,
                            onReward = {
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
                    onBooster = {
                        viewModel.recordBoosterUsed()
                    },
                    onToast = { message ->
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
                // TaskScreen takes its task list straight from viewModel.tasks, not from the
                // uiState snapshot, and its cooldown from coolTimeSeconds.
                TaskScreen(
                    coolTimeSeconds = state.coolTimeSeconds,
                    tasks = viewModel.tasks,
                    onBack = {
                        currentScreen.value = Screen.Home
                    },
                    onRewardedClaim = {
                        arrowDashAppTriggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = state,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            reason = state.strings.claimTaskReward,
                            onReward = {
                                viewModel.claimTaskRewardedBonus()
                            }
                        )
                    },
                    onClaim = { taskId ->
                        viewModel.claimTaskReward(taskId)
                    },
                    onOpen = { taskId ->
                        viewModel.onTaskStarted(taskId)
                        val shouldOpenTask =
                            taskId != ArrowDashViewModel.TASK_DAILY_CHECKIN || !viewModel.isTaskClaimed(taskId)
                        if (shouldOpenTask) {
                            // onTaskStarted runs for every task first. The daily check-in task
                            // opens the game only while isTaskClaimed is false, and any other task
                            // id always opens it; a claimed check-in keeps the user on Task.
                            currentScreen.value = Screen.GamePlay
                        }
                    }
                )
            }
            // Invite refreshes account details before navigating, as the withdraw screens do, and
            // purchases go straight to redeemShopPurchase with no ad step.
            Screen.Shop -> {
                ShopScreen(
                    tickets = state.tickets,
                    redeemedOnceOffer = state.redeemedOnceOffer,
                    onBack = {
                        currentScreen.value = Screen.Home
                    },
                    onInvite = {
                        viewModel.refreshMyAccountDetails()
                        currentScreen.value = Screen.Invite
                    },
                    onPurchase = { ticketPrice, reward, isDiamonds ->
                        viewModel.redeemShopPurchase(ticketPrice, reward, isDiamonds)
                    }
                )
            }
            // openMailId passes the pending id so MailScreen can open that mail at once. onGuide
            // leads to AdMobGuide, whose back button goes to Setting rather than Mail.
            Screen.Mail -> {
                MailScreen(
                    mails = state.mails,
                    openMailId = pendingOpenMailId.value,
                    onDismissOpen = {
                        pendingOpenMailId.value = null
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
                    onGuide = {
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
                    language = state.language,
                    admin = state.isAdmin,
                    onBack = {
                        currentScreen.value = settingsReturnScreen.value
                    },
                    onToggleMusic = {
                        viewModel.toggleMusic()
                    },
                    onToggleSound = {
                        viewModel.toggleSound()
                    },
                    onLanguage = { languageCode ->
                        viewModel.setLanguage(languageCode)
                    },
                    onMoneyWithdraw = {
                        currentScreen.value = Screen.MoneyWithdraw
                    },
                    onDiamondWithdraw = {
                        currentScreen.value = Screen.DiamondWithdraw
                    },
                    onShop = {
                        currentScreen.value = Screen.Shop
                    },
                    onAdmin = {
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
                        arrowDashAppTriggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = state,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            reason = "Ticket Cashout (${tier.label})",
                            onReward = {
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
                        arrowDashAppTriggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = state,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            reason = state.strings.earnBonusCoins,
                            onReward = {
                                viewModel.claimAdWatchReward()
                            }
                        )
                    },
                    onRefresh = {
                        adMobManager.loadRewardedInterstitial()
                        viewModel.showToast(strings.adInventoryRefreshed)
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
            // keeps the running timer, and a message that arrives after consumeToast has cleared
            // it starts fresh.
            LaunchedEffect(
                statusToast
            ) {
                kotlinx.coroutines.delay(
                    2600
                )
                // consumeToast runs only if the delay finishes uninterrupted; a timer cancelled by
                // a new message never clears that newer message.
                viewModel.consumeToast()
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
                Text(
                    text = strings.outOfEnergyMsg,
                    color = DarkInk,
                    fontSize = 14.sp,
                    fontFamily = NunitoFontFamily,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(16.0.dp))
                GlossyPillButton(
                    text = strings.watchAdRefillBtn,
                    topColor = GlossyGreenTop,
                    bottomColor = GlossyGreenBottom,
                    borderColor = GlossyGreenBorder,
                    onClick = {
                        showHomeEnergyEmptyDialog.value = false
                        arrowDashAppTriggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = state,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            reason = strings.outOfEnergyTitle,
                            onReward = {
                                viewModel.refillEnergy()
                            }
                        )
                    },
                    modifier = Modifier.fillMaxWidth(
                        0.78f
                    )
                )
            }
        )
    }
    // The simulated reward dialog reads the shared testAdTitle and pendingRewardAction set by
    // arrowDashAppTriggerRewardedAd.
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
                Text(
                    text = updateMsg,
                    color = DarkInk,
                    fontSize = 14.sp,
                    fontFamily = NunitoFontFamily,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(16.0.dp))
                GlossyPillButton(
                    text = strings.updateNowBtn,
                    topColor = GlossyGreenTop,
                    bottomColor = GlossyGreenBottom,
                    borderColor = GlossyGreenBorder,
                    onClick = {
                        // Opens the update link from the remote config
                        try {
                            // The configured URL is opened with ACTION_VIEW. If no installed app
                            // can handle it, the ActivityNotFoundException is caught and the
                            // update message is shown as a toast.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cfg.updateUrl)))
                        } catch (e: ActivityNotFoundException) {
                            viewModel.showToast(updateMsg)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(
                        0.78f
                    )
                )
            }
        )
    }
}

/**
 * Plays the tap sound only when soundEnabled is true in the snapshot passed in; with sound off it
 * does nothing.
 */
fun arrowDashAppPlayUiTap(state: ArrowDashUiState) {
    if (state.soundEnabled) {
        playSoundEffect(
            100
        )
    }
}

/**
 * Asks for a reward through a real rewarded interstitial and falls back to the simulated dialog or
 * a toast. The reward callback runs only when the ad or the simulated dialog grants it, never
 * directly here.
 */
fun arrowDashAppTriggerRewardedAd(
    adMobManager: AdMobManager,
    activity: Activity?,
    viewModel: ArrowDashViewModel,
    state: ArrowDashUiState,
    testAdTitle: MutableState<String>,
    pendingRewardAction: MutableState<(() -> Unit)?>,
    showTestAdDialog: MutableState<Boolean>,
    reason: String,
    onReward: () -> Unit,
) {
    // Without an Activity no ad can be shown, so the request ends with a toast and no fallback
    // dialog.
    if (activity == null) {
        viewModel.showToast(state.strings.activityContextUnavailable)
        return
    }
    // showRewardedInterstitial returns whether the ad was shown; onReward is passed to the
    // manager, and every dismissal starts loading the next ad.
    val shown = adMobManager.showRewardedInterstitial(
        activity = activity,
        onReward = onReward,
        onDismissed = {
            adMobManager.loadRewardedInterstitial()
        }
    )
    // Only a failed show reaches the fallbacks; once the ad has been shown, rewards and reloads
    // are left to the callbacks above.
    if (!shown) {
        // On test devices a simulated ad dialog stands in for the real ad
        if (adMobManager.isTestDevice()) {
            // The title and action are stored before the flag is raised, so the dialog has both on
            // its first frame. A later request overwrites the action of one not yet claimed.
            testAdTitle.value = reason
            pendingRewardAction.value = onReward
            showTestAdDialog.value = true
        } else {
            // The toast shows the manager's last error, or when that is blank the reason followed
            // by "ad not ready, try again". A new load is then started so a retry may find an ad
            // ready.
            viewModel.showToast(adMobManager.getLastError().ifBlank { reason + " — ad not ready, try again." })
            adMobManager.loadRewardedInterstitial()
        }
    }
}
