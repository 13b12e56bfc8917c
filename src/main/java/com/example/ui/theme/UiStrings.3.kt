/*
 * Gathers the app's user-facing text for its screens, dialogs and toasts into one immutable value,
 * grouped by screen. Fixed labels are plain String properties. Text that has to embed a number,
 * name or code is a function property, such as waitFmt or stageGridFmt, which the caller invokes
 * with those values to get the finished string; stageGridFmt(3, 10), for instance, returns
 * whatever the supplied lambda builds from 3 and 10. The isUrdu flag is the only property that is
 * not text, and it travels with the strings so that code holding one UiStrings value can tell
 * which language set it carries.
 */
package com.example.ui.theme

/**
 * No parameter has a default, so every construction must pass all of them, and adding a property
 * makes each existing constructor call fail to compile until it supplies the new value. Many
 * neighbouring parameters share the type String or (Int) -> String, so passing them by name stops
 * a swapped pair from compiling unnoticed. As a data class it gains equals, hashCode and copy. The
 * function properties compare by lambda identity, so two instances built with separately written
 * lambdas are unequal even when every label matches. copy(done = ...) keeps the existing lambda
 * objects, so it replaces one label without rebuilding any formatter.
 */
data class UiStrings(
    val isUrdu: Boolean,

    // ── Shared verbs ──
    val done: String,
    val go: String,
    val confirm: String,
    val waitFmt: (Int) -> String,

    // ── Login / onboarding ──
    val splashTagline: String,
    val createPlayerAccount: String,
    val signInSubtitle: String,
    val continueWithGoogle: String,
    val signingIn: String,
    val manualAccountToggle: String,
    val playerName: String,
    val googleEmail: String,
    val continueBtn: String,
    val referralPickedFmt: (String) -> String,
    val googleAccountMissingToast: String,

    // ── Force update ──
    val forceUpdateTitle: String,
    val forceUpdateDefaultMsg: String,
    val updateNow: String,
    val couldNotOpenBrowser: String,

    // ── Bonus video dialog ──
    val bonusVideoTitle: String,
    val unlockingFmt: (String) -> String,
    val loadingRewardFmt: (Int) -> String,
    val readyClaimReward: String,
    val claimRewardBtn: String,
    val reloadingAdsToast: String,

    // ── Home ──
    val stageHeroFmt: (Int) -> String,
    val autoHeartFmt: (String) -> String,
    val stageGridFmt: (Int, Int) -> String,
    val playLevelFmt: (Int) -> String,
    val dailyChest: String,
    val claimed: String,
    val arrowClub: String,
    val rankFmt: (Int) -> String,
    val invite: String,
    val missions: String,
    val vault: String,
    val inbox: String,

    // ── Daily chest dialog ──
    val dailyChestTitle: String,
    val dailyChestAlreadyBody: String,
    val dailyChestReadyBody: String,
    val claimedTodayBtn: String,
    val openChestBtn: String,

    // ── Arrow Club dialog ──
    val clubRankSubtitleFmt: (Int, Int) -> String,
    val clubRuleSubtitle: String,
    val ptsFmt: (Int) -> String,
    val escapedToast: String,
    val escapedCountFmt: (Int, Int) -> String,

    // ── Stage ──
    val chancesLabel: String,
    val blockedHintFmt: (Int) -> String,
    val tapUnblockedHint: String,
    val clear2: String,
    val clear3: String,
    val hint: String,
    val goldenArrowHintToast: String,

    // ── Paused dialog ──
    val stagePausedFmt: (Int) -> String,
    val resume: String,
    val restartStage: String,
    val backToHome: String,

    // ── Out-of-chances dialog ──
    val outOfChancesTitle: String,
    val outOfChancesBodyFmt: (Int) -> String,
    val restore3Chances: String,
    val backHomeLink: String,

    // ── Dashboard bonus ──
    val dashBonusTitle: String,
    val dashBonusDesc: String,
    val upToBadge: String,
    val getBonus: String,
    val double20Badge: String,
    val giveUp: String,

    // ── Level complete ──
    val levelCompleteTitle: String,
    val levelLabelFmt: (Int) -> String,
    val baseRewardFmt: (String) -> String,
    val multiplierBonusFmt: (Int, String) -> String,
    val miniClaimFmt: (String) -> String,
    val miniClaimHome: String,

    // ── Out-of-energy dialog ──
    val outOfEnergyTitle: String,
    val refillEnergyPrompt: (Int) -> String,
    val refillEnergyPlayBody: String,
    val refillEnergy: String,

    // ── Refer & Earn ──
    val referAndEarn: String,
    val inviteSquad: String,
    val inviteSquadSub: String,
    val inviteBtn: String,
    val myCodeLabel: String,
    val shareViaTitle: String,
    val shareMessageFmt: (String, String) -> String,
    val inviteCopiedToastFmt: (String) -> String,
    val every2StagesHeader: String,
    val twoStagesLabel: String,
    val fourStagesLabel: String,
    val lv40CapLabel: String,
    val stopsLabel: String,
    val max20Label: String,
    val inviteRuleNote: String,
    val unclaimedBonus: String,
    val claimBtn: String,
    val inviterFmt: (String) -> String,
    val autoLinkBadge: String,
    val activeCountFmt: (Int) -> String,
    val idleCountFmt: (Int) -> String,
    val activateBtn: String,
    val linkedBtn: String,
    val inviterCodeTitle: String,
    val instant500Bonus: String,
    val enterFriendCodePrompt: String,
    val enterReferralCodeHint: String,
    val activateCodeBtn: String,
    val activeSquadTitleFmt: (Int) -> String,
    val idleFriendsTitleFmt: (Int) -> String,
    val noActiveReferrals: String,
    val noIdleReferrals: String,
    val lv40Max: String,
    val stageTktFmt: (Int, Int) -> String,
    val remindBtn: String,
    val remindShareFmt: (String, String) -> String,

    // ── Daily Missions ──
    val dailyMissionsTitle: String,
    val missionsSummaryFmt: (Int, Int) -> String,
    val dailyResetFmt: (String) -> String,
    val watchVideoBtn: String,
    val toFinishBtn: String,

    // Mission names
    val taskWatchVideo: String,
    val taskInviteFriend: String,
    val taskPassLevel: String,
    val taskOpenGift: String,
    val taskRefillEnergy: String,
    val taskUseItem: String,
    val taskOnlineTime: String,
    val activityShortLabel: String,

    // ── Treasure Vault ──
    val treasureVaultTitle: String,
    val myGoldenTickets: String,

    // ── Settings ──
    val settings: String,
)
