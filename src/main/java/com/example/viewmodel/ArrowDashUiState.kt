/*
 * The whole screen state held by ArrowDashViewModel: saved progress and wallet, daily task
 * counters, mails, withdrawal records, referrals, remote config and admin data, plus the values
 * that the screens derive from them.
 */
package com.example.viewmodel

import com.example.data.remote.AdminDashboardData
import com.example.data.remote.RemoteUpdateConfig
import com.example.ui.theme.UiStrings
import com.example.ui.theme.stringsFor

/** Version code of this build, compared with the remote minimum version. */
const val APP_VERSION_CODE = 1

/** Number of daily missions listed by ArrowDashViewModel.getTasks. */
const val DAILY_TASK_COUNT = 7

data class ArrowDashUiState(
    val isLoaded: Boolean = false,
    val isSignedIn: Boolean = false,
    val userName: String = "Arrow Player",
    val userEmail: String = "",
    val inviteCode: String = "AD0000",
    val money: Double = 0.0,
    val diamonds: Int = 0,
    val tickets: Int = 0,
    val energy: Int = 10,
    val lastEnergyRegenMs: Long = 0L,
    val nextHeartSeconds: Int = 0,
    val level: Int = 1,
    val phoneNumber: String = "",
    val accountName: String = "",
    val walletProvider: String = "Easypaisa",
    val inviterCode: String = "--",
    val websitePickedReferral: Boolean = false,
    val referrals: List<ReferralMember> = emptyList(),
    val unclaimedBonusClaimed: Boolean = false,
    val musicEnabled: Boolean = true,
    val soundEnabled: Boolean = true,
    val language: String = "English",
    val dailyResetSeconds: Int = 0,
    val lastTaskResetDay: String = "",
    val lastDailyChestDay: String = "",
    val lastClubCheckInDay: String = "",
    val watchVideoCount: Int = 0,
    val totalAdsWatched: Int = 0,
    val adsWatchedToday: Int = 0,
    val passLevelCount: Int = 0,
    val openGiftCount: Int = 0,
    val refillEnergyCount: Int = 0,
    val useItemCount: Int = 0,
    val inviteCount: Int = 0,
    val onlineSeconds: Int = 0,
    val claimedTaskIds: Set<String> = emptySet(),
    val readMailIds: Set<String> = emptySet(),
    val clearedMailIds: Set<String> = emptySet(),
    val lastNotifiedMailId: Int = 2,
    val redeemedOnceOffer: Boolean = false,
    val mails: List<MailItem> = emptyList(),
    val records: List<WithdrawalRecord> = emptyList(),
    val totalWithdrawn: Int = 0,
    val forceUpdateConfig: RemoteUpdateConfig? = null,
    val clubLeaderboard: List<Pair<String, Int>> = emptyList(),
    val adminDashboard: AdminDashboardData? = null,
    val adminLoading: Boolean = false,
    val statusToast: String? = null,
    val gamesPlayed: Int = 0,
    val gamesWon: Int = 0,
    val bestScore: Int = 0,
    val currentStreak: Int = 0,
    val spinsUsedToday: Int = 0,
    val adChestsClaimedToday: Int = 0
) {
    val strings: UiStrings get() = stringsFor(language)

    val isAdmin: Boolean get() = isSignedIn && userEmail.equals(ADMIN_EMAIL, ignoreCase = true)

    val requiresForceUpdate: Boolean
        get() = (forceUpdateConfig?.minVersionCode ?: 0) > APP_VERSION_CODE

    /** Seconds left until the daily missions reset. */
    val coolTimeSeconds: Int get() = dailyResetSeconds

    /** Share of today's missions claimed, which sets the payout exchange rate. */
    val activityPercent: Int get() = (claimedTaskIds.size * 100 / DAILY_TASK_COUNT).coerceIn(0, 100)

    val cashExchangeRatePercent: Double get() = activityPercent.toDouble()

    private val ownClubEntry: Int get() = clubLeaderboard.indexOfFirst { it.first.endsWith("(You)") }

    /** 1-based place of the player on the club leaderboard, 0 when not listed. */
    val clubRank: Int get() = ownClubEntry + 1

    val clubPoints: Int get() = clubLeaderboard.getOrNull(ownClubEntry)?.second ?: 0

    val clubTierName: String get() = strings.rankFmt(clubRank)

    fun isDailyChestClaimedToday(dateKey: String): Boolean = lastDailyChestDay == dateKey
}
