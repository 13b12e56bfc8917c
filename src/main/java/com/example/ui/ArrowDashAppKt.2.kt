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
                        triggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = stateHolder,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            rewardLabel = state.strings.earnBonusCoins,
                            onRewardEarned = {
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
                        triggerRewardedAd(
                            adMobManager = adMobManager,
                            activity = activity,
                            viewModel = viewModel,
                            state = stateHolder,
                            testAdTitle = testAdTitle,
                            pendingRewardAction = pendingRewardAction,
                            showTestAdDialog = showTestAdDialog,
                            rewardLabel = strings.outOfEnergyTitle,
                            onRewardEarned = {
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
