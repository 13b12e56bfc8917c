/*
 * Loads the saved player state from a preferences DataStore once at startup and builds it into one
 * immutable UI state held in a StateFlow. It then ticks once a second to keep daily counters,
 * online time and energy up to date. Startup puts the stored tokens back into the shared
 * SupabaseClient, merges stored and built-in mails, and zeroes daily task progress when the stored
 * reset day is not today. It then asks for remote config and, for a signed-in user with a token,
 * account and leaderboard data. The tick loop does nothing until startup sets isLoaded, and it
 * saves only when the day rolls over or energy changes.
 */
package com.example.viewmodel

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.SupabaseClient
import com.example.ui.theme.isUrduLanguage
import com.example.ui.theme.normalizeLanguage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ArrowDashViewModel(application: Application) : AndroidViewModel(application) {

    private val ds: DataStore<Preferences> = application.dataStore

    private val _uiState = MutableStateFlow(ArrowDashUiState())
    val uiState: StateFlow<ArrowDashUiState> = _uiState.asStateFlow()

    /**
     * Assigning the handler replaces any earlier one, so only the most recently created instance
     * gets token updates.
     */
    init {
        // Called whenever the client's tokens are updated
        SupabaseClient.onTokensUpdated = { access, refresh -> handleTokensUpdated(access, refresh) }

        viewModelScope.launch {
            // today and nowMs are read once, so every decision below uses the same moment.
            val today = todayDateKey()
            val nowMs = System.currentTimeMillis()
            val prefs = ds.data.first()
            
            // Restore saved tokens into the client
            SupabaseClient.accessToken = prefs[Keys.SUPABASE_ACCESS_TOKEN]?.takeIf { it.isNotBlank() }
            SupabaseClient.refreshToken = prefs[Keys.SUPABASE_REFRESH_TOKEN]?.takeIf { it.isNotBlank() }

            // A missing key gives an empty string, which never matches a date key, so a first
            // launch also counts as a reset.
            val needReset = (prefs[Keys.LAST_TASK_RESET_DAY] ?: "") != today
            val readSet = prefs[Keys.READ_MAIL_IDS] ?: emptySet()
            val clearedMails = prefs[Keys.CLEARED_MAIL_IDS] ?: emptySet()
            // Merge remote and default mails; deduplicate by id, exclude cleared, mark read
            val remoteMails = decodeMailsJson(prefs[Keys.REMOTE_MAILS_JSON] ?: "")
            val langInit = normalizeLanguage(prefs[Keys.LANGUAGE] ?: "English")
            // Remote mails come first, so distinctBy keeps the remote copy when a built-in mail
            // has the same id. Cleared and read ids are stored as strings, so ids are compared
            // through toString.
            val initMails = (remoteMails + defaultMails(isUrduLanguage(langInit)))
                .distinctBy { it.id }
                .filter { it.id.toString() !in clearedMails }
                .map { it.copy(isRead = it.id.toString() in readSet) }
            val loadedRecords = decodeRecordsJson(prefs[Keys.RECORDS_JSON] ?: "")
            val loadedRefs = decodeReferralsJson(prefs[Keys.REFERRALS_JSON] ?: "")
            val loadedExtRef = decodeForceUpdateJson(prefs[Keys.FORCE_UPDATE_JSON] ?: "")
            val loadedSignedIn = prefs[Keys.SIGNED_IN] ?: false

            _uiState.update {
                // Daily counters and claimedTasks read from storage only when no reset is due.
                // lastTaskResetDay is always set to today, which lets the tick loop detect the
                // next day change.
                val initState = it.copy(
                    isLoaded = true,
                    isSignedIn = loadedSignedIn,
                    money = prefs[Keys.MONEY] ?: 0.0,
                    diamonds = prefs[Keys.DIAMONDS] ?: 0,
                    tickets = prefs[Keys.TICKETS] ?: 0,
                    energy = prefs[Keys.ENERGY] ?: 10,
                    lastEnergyRegenMs = prefs[Keys.LAST_ENERGY_REGEN_MS] ?: 0L,
                    level = prefs[Keys.LEVEL] ?: 1,
                    userName = prefs[Keys.USER_NAME] ?: "Arrow Player",
                    userEmail = prefs[Keys.USER_EMAIL] ?: "",
                    phone = prefs[Keys.PHONE] ?: "",
                    accountName = prefs[Keys.ACCOUNT_NAME] ?: "",
                    walletProvider = prefs[Keys.WALLET_PROVIDER] ?: "Easypaisa",
                    inviteCode = prefs[Keys.INVITE_CODE] ?: "AD0000",
                    referrerCode = prefs[Keys.INVITER] ?: "--",
                    isReferralCredited = prefs[Keys.WEBSITE_REF] ?: false,
                    referralList = loadedRefs,
                    unclaimedClaimed = prefs[Keys.UNCLAIMED_CLAIMED] ?: false,
                    musicEnabled = prefs[Keys.MUSIC] ?: true,
                    soundEnabled = prefs[Keys.SOUND] ?: true,
                    language = langInit,
                    dailyResetSeconds = secondsUntilMidnight(),
                    lastDailyChestDay = prefs[Keys.LAST_DAILY_CHEST_DAY] ?: "",
                    lastClubCheckinDay = prefs[Keys.LAST_CLUB_CHECKIN_DAY] ?: "",
                    watchVideoProgress = if (needReset) 0 else (prefs[Keys.WATCH_VIDEO] ?: 0),
                    totalAdsWatched = prefs[Keys.TOTAL_ADS] ?: 0,
                    passLevelProgress = if (needReset) 0 else (prefs[Keys.PASS_LEVEL] ?: 0),
                    openGiftProgress = if (needReset) 0 else (prefs[Keys.OPEN_GIFT] ?: 0),
                    refillEnergyProgress = if (needReset) 0 else (prefs[Keys.REFILL_ENERGY] ?: 0),
                    useItemProgress = if (needReset) 0 else (prefs[Keys.USE_ITEM] ?: 0),
                    inviteCountProgress = if (needReset) 0 else (prefs[Keys.INVITE_COUNT] ?: 0),
                    onlineSeconds = if (needReset) 0 else (prefs[Keys.ONLINE_SEC] ?: 0),
                    claimedTasks = if (needReset) emptySet() else (prefs[Keys.CLAIMED_TASKS] ?: emptySet()),
                    readMailIds = readSet,
                    clearedMailIds = clearedMails,
                    lastNotifiedMailId = prefs[Keys.LAST_NOTIFIED_MAIL_ID] ?: 2,
                    redeemedOnce = prefs[Keys.REDEEMED_ONCE] ?: false,
                    mails = initMails,
                    records = loadedRecords,
                    forceUpdateConfig = loadedExtRef,
                    lastTaskResetDay = today
                )
                // The new state goes through applyHeartRegen with the same nowMs before it is
                // published, so the first visible energy already accounts for it.
                applyHeartRegen(initState, nowMs)
            }
            // Saving right away stores the zeroed counters and the new reset day, so a reopen
            // later the same day does not use stale progress.
            if (needReset) saveState()
            // Fetch remote app config
            refreshAppConfigAndNotify()
            // If already signed in, eagerly fetch fresh account data and club leaderboard
            if (loadedSignedIn && !SupabaseClient.accessToken.isNullOrBlank()) {
                refreshMyAccountDetails()
                refreshClubLeaderboard()
            }
        }

        // Periodic updates: midnight reset, online time, countdown
        viewModelScope.launch {
            // The first pause gives startup time to publish. The isLoaded guard below still covers
            // the case where startup is slower.
            delay(1_000L)
            while (true) {
                val nowMs = System.currentTimeMillis()
                val nowDay = todayDateKey(nowMs)
                var needsSave = false
                _uiState.update { current ->
                    if (!current.isLoaded) return@update current
                    // The countdown is recomputed on every tick instead of being decremented, so
                    // it cannot drift from the clock.
                    var candidate = current.copy(dailyResetSeconds = secondsUntilMidnight())

                    // Reset daily tasks when the local day changes
                    if (candidate.lastTaskResetDay.isNotEmpty() && candidate.lastTaskResetDay != nowDay) {
                        // An empty lastTaskResetDay never triggers this branch, so only a loaded
                        // state with a real previous day is reset.
                        needsSave = true
                        candidate = candidate.copy(
                            lastTaskResetDay = nowDay,
                            watchVideoProgress = 0,
                            passLevelProgress = 0,
                            openGiftProgress = 0,
                            refillEnergyProgress = 0,
                            useItemProgress = 0,
                            inviteCountProgress = 0,
                            onlineSeconds = 0,
                            claimedTasks = emptySet()
                        )
                    }

                    // Online progress
                    if (candidate.isSignedIn) {
                        // Online time grows by one per tick and stops at 120. This branch alone
                        // does not mark the state for saving.
                        candidate = candidate.copy(
                            onlineSeconds = (candidate.onlineSeconds + 1).coerceAtMost(120)
                        )
                    }

                    // Energy regeneration
                    val before = candidate.energy
                    candidate = applyHeartRegen(candidate, nowMs)
                    // The Boolean result is thrown away. run is evaluated only when energy
                    // changed, and its only job is to set needsSave.
                    candidate.energy != before && run { needsSave = true; true }

                    candidate
                }
                // saveState is called outside update, so the update lambda itself has no side
                // effect except the flag.
                if (needsSave) saveState()
                // Each cycle takes about one second plus the work time. The endless loop stops
                // when viewModelScope is cancelled at a suspension point.
                delay(1_000L)
            }
        }
    }

    /**
     * A new SimpleDateFormat is made on every call because instances are not thread-safe.
     * Locale.US keeps the digits ASCII whatever the device locale is, while the date itself
     * follows the default time zone.
     */
    fun todayDateKey(nowMs: Long = System.currentTimeMillis()): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return fmt.format(Date(nowMs))
    }

    private fun secondsUntilMidnight(): Int {
        val now = Calendar.getInstance()
        // Adding a day and then clearing the time fields gives the start of tomorrow in the local
        // calendar.
        val midnight = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // At 23:59:30 the result is 30. At exactly 00:00:00 it is 86400 on an ordinary day.
        // coerceAtLeast(1) keeps the countdown positive.
        return ((midnight.timeInMillis - now.timeInMillis) / 1000L).toInt().coerceAtLeast(1)
    }
}
