package com.example.ui.theme

/**
 * All UI strings for one language (English or Urdu, see [isUrdu]).
 * Plain texts are stored as strings; texts with inserted values are formatter functions.
 */
data class UiStrings(
    val isUrdu: Boolean,

    // Shared / generic
    val done:String, val go:String, val confirm:String, val waitFmt:(Int)->String,

    // Auth (Splash + Account Gate)
    val splashTagline:String, val createPlayerAccount:String, val signInSubtitle:String,
    val continueWithGoogle:String, val signingIn:String, val manualAccountToggle:String,
    val playerName:String, val googleEmail:String, val continueBtn:String,
    val referralPickedFmt:(String)->String, val googleAccountMissingToast:String,

    // Force update
    val forceUpdateTitle:String, val forceUpdateDefaultMsg:String, val updateNow:String, val couldNotOpenBrowser:String,

    // Bonus video
    val bonusVideoTitle:String, val unlockingFmt:(String)->String, val loadingRewardFmt:(Int)->String,
    val readyClaimReward:String, val claimRewardBtn:String, val reloadingAdsToast:String,

    // Home
    val stageHeroFmt:(Int)->String, val autoHeartFmt:(String)->String, val stageGridFmt:(Int,Int)->String,
    val playLevelFmt:(Int)->String, val dailyChest:String, val claimed:String,
    val arrowClub:String, val rankFmt:(Int)->String,
    val invite:String, val missions:String, val vault:String, val inbox:String,
    // Daily reward chest sheet
    val dailyChestTitle:String, val dailyChestAlreadyBody:String, val dailyChestReadyBody:String,
    val claimedTodayBtn:String, val openChestBtn:String,

    // Club rank
    val clubRankSubtitleFmt:(Int,Int)->String, val clubRuleSubtitle:String, val ptsFmt:(Int)->String, val escapedToast:String,
    val escapedCountFmt:(Int,Int)->String, val chancesLabel:String, val blockedHintFmt:(Int)->String, val tapUnblockedHint:String,
    val clear2:String, val clear3:String, val hint:String, val goldenArrowHintToast:String,

    // Level pause / out of chances
    val stagePausedFmt:(Int)->String, val resume:String, val restartStage:String, val backToHome:String,
    val outOfChancesTitle:String, val outOfChancesBodyFmt:(Int)->String, val restore3Chances:String,
    val backHomeLink:String, val dashBonusTitle:String, val dashBonusDesc:String, val upToBadge:String,
    val getBonus:String, val double20Badge:String, val giveUp:String,

    // Level complete
    val levelCompleteTitle:String, val levelLabelFmt:(Int)->String, val baseRewardFmt:(String)->String,
    val multiplierBonusFmt:(Int,String)->String, val miniClaimFmt:(String)->String, val miniClaimHome:String,

    // Energy / refill
    val outOfEnergyTitle:String, val refillEnergyPrompt:(Int)->String, val refillEnergyPlayBody:String, val refillEnergy:String,

    // Invite
    val referAndEarn:String, val inviteSquad:String, val inviteSquadSub:String, val inviteBtn:String,
    val myCodeLabel:String, val shareViaTitle:String, val shareMessageFmt:(String,String)->String,
    val inviteCopiedToastFmt:(String)->String, val every2StagesHeader:String, val twoStagesLabel:String,
    val fourStagesLabel:String, val lv40CapLabel:String, val stopsLabel:String, val max20Label:String,
    val inviteRuleNote:String, val unclaimedBonus:String, val claimBtn:String, val inviterFmt:(String)->String,
    val autoLinkBadge:String, val activeCountFmt:(Int)->String, val idleCountFmt:(Int)->String,
    val activateBtn:String, val linkedBtn:String, val inviterCodeTitle:String,
    val instant500Bonus:String, val enterFriendCodePrompt:String, val enterReferralCodeHint:String, val activateCodeBtn:String,
    val activeSquadTitleFmt:(Int)->String, val idleFriendsTitleFmt:(Int)->String,
    val noActiveReferrals:String, val noIdleReferrals:String, val lv40Max:String,
    val stageTktFmt:(Int,Int)->String, val remindBtn:String, val remindShareFmt:(String,String)->String,

    // Missions
    val dailyMissionsTitle:String, val missionsSummaryFmt:(Int,Int)->String,
    val dailyResetFmt:(String)->String,
    val watchVideoBtn:String, val toFinishBtn:String,
    val taskWatchVideo:String, val taskInviteFriend:String, val taskPassLevel:String, val taskOpenGift:String,
    val taskRefillEnergy:String, val taskUseItem:String, val taskOnlineTime:String,
    val activityShortLabel:String,

    // Vault / Treasure Vault
    val treasureVaultTitle:String, val myGoldenTickets:String, val earnTicketsBtn:String,
    val onceOnlyBadge:String, val off5Badge:String, val off10Badge:String,
    val offerStarterPack:String, val offerSilverBundle:String, val offerEmeraldChest:String,
    val offerRoyalChest:String, val offerGoldVault:String, val offerGrandVault:String,

    // Wallet
    val cashWalletTitle:String, val historyBtn:String,
    val myMoneyLabel:String, val fullAmountTab:String, val ticketsTab:String,
    val activityCompleteMissions:String, val activityMaxUnlocked:String,
    val currentProgressTitle:String, val unlockPayoutAtFmt:String, val fullWithdrawalBtn:String,
    val activityProgressBar:String,
    val withdrawOnlyFmt:(String)->String, val ticketFixedRatioNote:String, val myTicketsLabel:String,
    val withdrawalTitle:String, val costsLabel:String, val diamondExchangeTitle:String, val myDiamondsLabel:String,
    val cashValueLabel:String, val completeDailyMissionsPromo:String, val perDayReward:String,
    val referFriendsPromo:String, val perPersonReward:String,
    val cashoutToFmt:(String)->String, val tapToEnterAccount:String, val feeLabelFmt:(String)->String,
    val paymentMethodTitle:String, val chooseWalletSub:String, val accountLabel:String,
    val inputAccountHint:String, val mobileHint:String, val nameLabel:String, val inputNameHint:String,

    // Payout guidelines + history
    val payoutGuidelinesTitle:String, val payoutRules:List<String>, val payoutHistoryTitle:String,
    val noPayoutRequestsYet:String, val noPayoutSub:String,
    val typeCash:String, val typeDiamonds:String, val typeTickets:String,
    val statusWaiting:String, val statusSuccess:String, val statusRejected:String,

    // Settings + mail/admin
    val settings:String, val music:String, val sound:String, val language:String, val languageDialogTitle:String,
    val cashWalletDetails:String, val diamondExchange:String, val bonusVault:String,
    val contactService:String, val privacyPolicy:String, val adminPanel:String, val signOut:String,
    val contactBody:String, val privacyBody:String, val appFooter:String,
    val noMessages:String, val clearRead:String, val mailDialogTitle:String, val sentByFmt:(String)->String,
    val adminControlTitle:String, val adminPlayers:String, val adminPending:String, val adminPaid:String,
    val adminTabPayouts:String, val adminTabUpdate:String, val adminTabInbox:String,
    val adminEmptyFilterFmt:(String)->String, val adminForceUpdateTitle:String, val adminForceUpdateDescFmt:(Int)->String,
    val adminMinVerLabel:String, val adminApkUrlLabel:String, val adminEnMsgLabel:String,
    val adminUrMsgLabel:String, val adminSaveUpdateBtn:String, val adminComposeTitle:String,
    val adminMailTitleLabel:String, val adminSenderLabel:String, val adminFullMsgLabel:String,
    val adminPublishBtn:String, val adminRecentNotices:String, val adminApprove:String, val adminReject:String,
    val adminCopiedAccountFmt:(String)->String
)
