/*
 * Loads the saved player state from a preferences DataStore once at startup and builds it into one
 * immutable UI state held in a StateFlow. It then ticks once a second to keep daily counters,
 * online time and energy up to date. Startup puts the stored tokens back into the shared
 * SupabaseClient, merges stored and built-in mails, and zeroes daily task progress when the stored
 * reset day is not today. It then asks for remote config and, for a signed-in user with a token,
 * account and leaderboard data. The tick loop does nothing until startup sets isLoaded, and it
 * saves only when the day rolls over or energy changes.
 */
/*
 * Keeps the game's UI state in one MutableStateFlow and persists it through a DataStore of
 * preferences. Nested data (withdrawal records, referrals, mail items and the forced-update
 * config) is converted to and from JSON strings so it can be stored as plain text values. A user
 * snapshot bundles the key account fields and both lists into one JSON object, and
 * restoreFromSnapshot rebuilds state from it. Remote profile data is merged into the flow first,
 * and saveState then writes whatever value the flow holds.
 */
/*
 * Signing out first saves the signed-in account's progress under a key derived from its e-mail. It
 * then deletes the stored Supabase tokens and clears the in-memory copies on SupabaseClient.
 * Finally it switches the UI state to a guest profile via restoreFromSnapshot and persists it.
 */
/*
 * Keeps the game's UI state in one MutableStateFlow and applies user actions to it: binding a
 * mobile wallet account, toggling music and sound, switching language, counting rewarded ads, and
 * submitting cash or ticket-tier withdrawals. Each public action reads a snapshot of the state and
 * validates it. On the first failed check it shows a localized toast and stops; otherwise it
 * writes its changes through update and then calls saveState. Withdrawals work out a net amount
 * from the exchange-rate percent and a per-provider fee and prepend a Waiting record. They then
 * launch a matching block function in viewModelScope, passing the snapshot taken before the
 * update.
 */
/*
 * Keeps all screen state in one MutableStateFlow, changes it only through copy-based updates, and
 * calls saveState after each change that should persist. A diamond withdrawal is written locally
 * first, with the balance cleared, and is then sent to Supabase in a coroutine that replaces the
 * record's timestamp id with the server id. Mail reads and clears keep string id sets next to the
 * mail list, and task progress is rebuilt from counters on every getTasks call. The admin console
 * loads server data, or rebuilds a dashboard from local records when the fetch fails, and applies
 * status changes locally whatever the network result.
 */
/*
 * Holds the game's screen state in one MutableStateFlow and carries out admin actions on it:
 * saving a force-update config and sending or deleting inbox notices. Each admin method reads a
 * snapshot of the state first and returns quietly unless isAdmin is set. It takes the Urdu or
 * English toast text from that snapshot's language. The force-update path writes to the state,
 * calls saveState, then starts a remote update in viewModelScope. The inbox paths hand their work
 * to adminViewModel inside a coroutine. Keys names the typed DataStore preference entries for the
 * saved fields.
 */
package com.example.viewmodel

import android.app.Application
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.AdminDashboardData
import com.example.data.remote.AdminWithdrawalEntry
import com.example.data.remote.RemoteInboxNotice
import com.example.data.remote.RemotePlayerProfile
import com.example.data.remote.RemoteUpdateConfig
import com.example.data.remote.SupabaseClient
import com.example.notifications.InboxNotificationHelper
import com.example.ui.theme.isUrduLanguage
import com.example.ui.theme.normalizeLanguage
import com.example.ui.theme.stringsFor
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
import org.json.JSONArray
import org.json.JSONObject

class ArrowDashViewModel(application: Application) : AndroidViewModel(application) {

    internal val ds: DataStore<Preferences> = application.dataStore

    internal val _uiState = MutableStateFlow(ArrowDashUiState())
    val uiState: StateFlow<ArrowDashUiState> = _uiState.asStateFlow()

    /**
     * Assigning the handler replaces any earlier one, so only the most recently created instance
     * gets token updates.
     */
    init {
        // Called whenever the client's tokens are updated
        SupabaseClient.onTokensUpdated = { access, refresh -> onTokensRefreshed(access, refresh) }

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
                    phoneNumber = prefs[Keys.PHONE] ?: "",
                    accountName = prefs[Keys.ACCOUNT_NAME] ?: "",
                    walletProvider = prefs[Keys.WALLET_PROVIDER] ?: "Easypaisa",
                    inviteCode = prefs[Keys.INVITE_CODE] ?: "AD0000",
                    inviterCode = prefs[Keys.INVITER] ?: "--",
                    websitePickedReferral = prefs[Keys.WEBSITE_REF] ?: false,
                    referrals = loadedRefs,
                    unclaimedBonusClaimed = prefs[Keys.UNCLAIMED_CLAIMED] ?: false,
                    musicEnabled = prefs[Keys.MUSIC] ?: true,
                    soundEnabled = prefs[Keys.SOUND] ?: true,
                    language = langInit,
                    dailyResetSeconds = secondsUntilMidnight(),
                    lastDailyChestDay = prefs[Keys.LAST_DAILY_CHEST_DAY] ?: "",
                    lastClubCheckInDay = prefs[Keys.LAST_CLUB_CHECKIN_DAY] ?: "",
                    watchVideoCount = if (needReset) 0 else (prefs[Keys.WATCH_VIDEO] ?: 0),
                    totalAdsWatched = prefs[Keys.TOTAL_ADS] ?: 0,
                    passLevelCount = if (needReset) 0 else (prefs[Keys.PASS_LEVEL] ?: 0),
                    openGiftCount = if (needReset) 0 else (prefs[Keys.OPEN_GIFT] ?: 0),
                    refillEnergyCount = if (needReset) 0 else (prefs[Keys.REFILL_ENERGY] ?: 0),
                    useItemCount = if (needReset) 0 else (prefs[Keys.USE_ITEM] ?: 0),
                    inviteCount = if (needReset) 0 else (prefs[Keys.INVITE_COUNT] ?: 0),
                    onlineSeconds = if (needReset) 0 else (prefs[Keys.ONLINE_SEC] ?: 0),
                    claimedTaskIds = if (needReset) emptySet() else (prefs[Keys.CLAIMED_TASKS] ?: emptySet()),
                    readMailIds = readSet,
                    clearedMailIds = clearedMails,
                    lastNotifiedMailId = prefs[Keys.LAST_NOTIFIED_MAIL_ID] ?: 2,
                    redeemedOnceOffer = prefs[Keys.REDEEMED_ONCE] ?: false,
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
                            watchVideoCount = 0,
                            passLevelCount = 0,
                            openGiftCount = 0,
                            refillEnergyCount = 0,
                            useItemCount = 0,
                            inviteCount = 0,
                            onlineSeconds = 0,
                            claimedTaskIds = emptySet()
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



    // One heart every 12 minutes, up to 10 hearts.
    private fun applyHeartRegen(state: ArrowDashUiState, nowMs: Long): ArrowDashUiState {
        // At full energy there is nothing to count down, so the anchor timestamp and countdown are
        // both zeroed.
        if (state.energy >= 10) {
            val clearedTimers =
                state.lastEnergyRegenMs != 0L || state.nextHeartSeconds != 0
            // Returns the same instance when the timers are already zero, so no new state object
            // is created.
            return if (!clearedTimers) {
                state
            } else {
                state.copy(
                    lastEnergyRegenMs = 0L,
                    nextHeartSeconds = 0
                )
            }
        }
        // A zero anchor means no countdown has started yet, so the countdown starts now. That
        // gives zero hearts and a full 720-second wait.
        val anchor =
            if (state.lastEnergyRegenMs > 0L) state.lastEnergyRegenMs else nowMs
        // Clamped so a clock earlier than the anchor cannot produce negative hearts.
        val elapsed = (nowMs - anchor).coerceAtLeast(0L)
        // Integer division counts only whole 12-minute periods. For example, anchor 1,000,000 and
        // now 2,800,000 give 1,800,000 ms elapsed, which is 2 hearts.
        val hearts = (elapsed / HEART_REGEN_INTERVAL_MS).toInt()
        val newEnergy = (state.energy + hearts).coerceAtMost(10)
        // The anchor moves forward by whole periods only, so the partial period keeps counting. In
        // the example, energy 7 becomes 9 and the anchor becomes 2,440,000.
        val newAnchor = when {
            newEnergy >= 10 -> 0L
            else -> anchor + hearts * HEART_REGEN_INTERVAL_MS
        }
        // Seconds left in the current period. In the example, (720000 − 360000) / 1000 = 360. The
        // result is clamped to 0..720.
        val nextSec = when {
            newEnergy >= 10 -> 0
            else -> (
                (HEART_REGEN_INTERVAL_MS - (nowMs - newAnchor)) / 1000L
                ).toInt()
                .coerceIn(0, 720)
        }
        return state.copy(
            energy = newEnergy,
            lastEnergyRegenMs = newAnchor,
            nextHeartSeconds = nextSec
        )
    }

    /**
     * Token persistence is launched in viewModelScope and not awaited, so callers return before
     * the write finishes.
     */
    private fun onTokensRefreshed(access: String?, refresh: String?) {
        viewModelScope.launch {
            persistSessionTokens(access, refresh)
        }
    }

    internal fun saveState() {
        // The state is read before launching, so the write stores the state as it was at call
        // time, not a later value.
        val s = _uiState.value
        viewModelScope.launch {
            // DataStore's edit applies all changes made by saveStatePrefs as one transaction.
            ds.edit { savePreferences(it, s, this@ArrowDashViewModel) }
        }
    }

    internal fun encodeReferralsJson(list: List<ReferralMember>): String {
        val arr = JSONArray()
        // Only the first 50 referrals are written; any beyond that are dropped from storage.
        list.take(50).forEach { m ->
            arr.put(JSONObject().apply {
                put("id", m.id)
                put("name", m.name)
                put("code", m.code)
                put("stage", m.stage)
                put("isActive", m.isActive)
                put("rewardDiamonds", m.rewardDiamonds)
            })
        }
        return arr.toString()
    }

    /**
     * Returns an empty list for blank input. Missing fields fall back to defaults, and a missing
     * id becomes the 1-based position in the array.
     */
    private fun decodeReferralsJson(raw: String): List<ReferralMember> {
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<ReferralMember>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    ReferralMember(
                        id = o.optInt("id", i + 1),
                        name = o.optString("name", "Player"),
                        code = o.optString("code", ""),
                        stage = o.optInt("stage", 1),
                        isActive = o.optBoolean("isActive", false),
                        rewardDiamonds = o.optInt("rewardDiamonds", 0)
                    )
                )
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * The key names here must match the ones read in restoreFromSnapshot. Game counters such as
     * gamesPlayed are not included, which is why a restore sets them to zero.
     */
    internal fun encodeUserSnapshot(s: ArrowDashUiState): String {
        val o = JSONObject()
        o.put("name", s.userName)
        o.put("inviteCode", s.inviteCode)
        o.put("money", s.money)
        o.put("diamonds", s.diamonds)
        o.put("tickets", s.tickets)
        o.put("energy", s.energy)
        o.put("level", s.level)
        o.put("phone", s.phoneNumber)
        o.put("accountName", s.accountName)
        o.put("provider", s.walletProvider)
        o.put("inviter", s.inviterCode)
        o.put("ads", s.totalAdsWatched)
        o.put("lastChest", s.lastDailyChestDay)
        o.put("once", s.redeemedOnceOffer)
        o.put("unclaimed", s.unclaimedBonusClaimed)
        // The records and referrals lists are stored as JSON strings inside the object, and
        // restoreFromSnapshot reads them back with optString.
        o.put("records", encodeRecordsJson(s.records))
        o.put("referrals", encodeReferralsJson(s.referrals))
        return o.toString()
    }

    /**
     * Without a snapshot, the result is a fresh account. With a valid snapshot, the stored fields
     * are restored and the daily and game counters are reset. If the snapshot cannot be parsed,
     * base is returned unchanged.
     */
    private fun restoreFromSnapshot(base: ArrowDashUiState, raw: String?): ArrowDashUiState {
        if (raw.isNullOrBlank()) {
            // No snapshot: reset progress and wallet data to a fresh account.
            return base.copy(
                money = 0.0,
                diamonds = 0,
                tickets = 0,
                energy = 10,
                lastEnergyRegenMs = 0L,
                nextHeartSeconds = 0,
                level = 1,
                phoneNumber = "",
                accountName = "",
                walletProvider = "Easypaisa",
                inviterCode = "--",
                referrals = emptyList(),
                unclaimedBonusClaimed = false,
                lastDailyChestDay = "",
                adsWatchedToday = 0,
                totalAdsWatched = 0,
                gamesPlayed = 0,
                gamesWon = 0,
                bestScore = 0,
                currentStreak = 0,
                spinsUsedToday = 0,
                adChestsClaimedToday = 0,
                claimedTaskIds = emptySet(),
                redeemedOnceOffer = false,
                records = emptyList()
            )
        }
        return try {
            val o = JSONObject(raw)
            // userName is not read from the snapshot, so it keeps the value from base. A blank
            // stored inviteCode also falls back to base.
            base.copy(
                inviteCode = o.optString("inviteCode", base.inviteCode).ifBlank { base.inviteCode },
                money = o.optDouble("money", 0.0),
                diamonds = o.optInt("diamonds", 0),
                tickets = o.optInt("tickets", 0),
                energy = o.optInt("energy", 10)
                    .coerceIn(0, 10),
                level = o.optInt("level", 1).coerceAtLeast(1),
                phoneNumber = o.optString("phone", ""),
                accountName = o.optString("accountName", ""),
                walletProvider = o.optString("provider", "Easypaisa"),
                inviterCode = o.optString("inviter", "--"),
                adsWatchedToday = 0,
                totalAdsWatched = o.optInt("ads", 0),
                gamesPlayed = 0,
                gamesWon = 0,
                bestScore = 0,
                currentStreak = 0,
                spinsUsedToday = 0,
                adChestsClaimedToday = 0,
                claimedTaskIds = emptySet(),
                lastDailyChestDay = o.optString("lastChest", ""),
                redeemedOnceOffer = o.optBoolean("once", false),
                unclaimedBonusClaimed = o.optBoolean("unclaimed", false),
                records = decodeRecordsJson(o.optString("records", "")),
                referrals = decodeReferralsJson(o.optString("referrals", "")),
            )
        } catch (_: Exception) {
            // A malformed snapshot keeps base as it is. Unlike the no-snapshot case, nothing is
            // reset.
            base
        }
    }

    internal fun encodeRecordsJson(list: List<WithdrawalRecord>): String {
        val arr = JSONArray()
        // Capped at 50 entries, the same limit as referrals.
        list.take(50).forEach { r ->
            arr.put(JSONObject().apply {
                put("id", r.id)
                put("referenceId", r.referenceId)
                put("type", r.type)
                put("amountText", r.amountText)
                put("account", r.account)
                put("status", r.status)
                put("date", r.date)
            })
        }
        return arr.toString()
    }

    /**
     * Fields use the one-argument opt calls, so a missing id becomes 0 and missing strings become
     * empty.
     */
    private fun decodeRecordsJson(raw: String): List<WithdrawalRecord> {
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<WithdrawalRecord>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    WithdrawalRecord(
                        id = o.optLong("id"),
                        referenceId = o.optString("referenceId"),
                        type = o.optString("type"),
                        amountText = o.optString("amountText"),
                        account = o.optString("account"),
                        status = o.optString("status"),
                        date = o.optString("date")
                    )
                )
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    internal fun encodeMailsJson(list: List<MailItem>): String {
        val arr = JSONArray()
        // Mail is capped at 30 entries.
        list.take(30).forEach { m ->
            arr.put(JSONObject().apply {
                put("id", m.id)
                put("title", m.title)
                put("sender", m.sender)
                put("preview", m.preview)
                put("fullBody", m.fullBody)
                put("timestamp", m.timestamp)
            })
        }
        return arr.toString()
    }

    /**
     * Follows the same rules as the other list decoders: blank input or any parse error gives an
     * empty list.
     */
    private fun decodeMailsJson(raw: String): List<MailItem> {
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<MailItem>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    MailItem(
                        id = o.optInt("id"),
                        title = o.optString("title"),
                        sender = o.optString("sender"),
                        preview = o.optString("preview"),
                        fullBody = o.optString("fullBody"),
                        timestamp = o.optString("timestamp")
                    )
                )
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * A null config is stored as an empty string, and decodeForceUpdateJson turns an empty string
     * back into null.
     */
    internal fun encodeForceUpdateJson(cfg: RemoteUpdateConfig?): String =
        if (cfg == null) ""
        else JSONObject().apply {
            put("min", cfg.minVersionCode)
            put("url", cfg.apkUrl)
            put("en", cfg.messageEn)
            put("ur", cfg.messageRomanUrdu)
        }.toString()

    /**
     * Missing fields decode to a minimum version of 1 and empty text. Malformed JSON gives null,
     * which is treated the same as having no config.
     */
    private fun decodeForceUpdateJson(raw: String): RemoteUpdateConfig? {
        if (raw.isBlank()) return null
        return try {
            val o = JSONObject(raw)
            RemoteUpdateConfig(
                minVersionCode = o.optInt("min", 1),
                apkUrl = o.optString("url", ""),
                messageEn = o.optString("en", ""),
                messageRomanUrdu = o.optString("ur", "")
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Server values overwrite money, diamonds, tickets and level, with level kept at 1 or higher.
     * Ad counts take the larger of the local and server values, and the once-offer flag stays set
     * if either side has it set. A blank name or invite code, or a null chest date, keeps the
     * local value.
     */
    private fun applyRemoteProfile(p: RemotePlayerProfile) {
        _uiState.update { s ->
            s.copy(
                userName = p.name.ifBlank { s.userName },
                inviteCode = p.inviteCode.ifBlank { s.inviteCode },
                money = p.money,
                diamonds = p.diamonds,
                tickets = p.tickets,
                level = p.level.coerceAtLeast(1),
                totalAdsWatched = maxOf(s.totalAdsWatched, p.adsWatched),
                lastDailyChestDay = p.lastChestDate ?: s.lastDailyChestDay,
                redeemedOnceOffer = p.oncePack || s.redeemedOnceOffer
            )
        }
        // Runs after update has finished, so the snapshot it captures already includes the merged
        // remote profile.
        saveState()
    }

    fun signOut() {
        // The state is read before launching, so the saved snapshot reflects the moment signOut
        // was called rather than any later update.
        val current = _uiState.value
        viewModelScope.launch {
            if (current.isSignedIn && current.userEmail.isNotBlank()) {
                // Save the signed-in account's progress under its own snapshot key
                ds.edit { prefs ->
                    signOutPreferences(prefs, current, this@ArrowDashViewModel)
                }
            }
            ds.edit { prefs ->
                prefs.remove(Keys.SUPABASE_ACCESS_TOKEN)
                prefs.remove(Keys.SUPABASE_REFRESH_TOKEN)
            }
            // Clearing only DataStore would leave the client still holding the live session tokens
            // in memory.
            SupabaseClient.accessToken = null
            SupabaseClient.refreshToken = null
            // Fall back to the guest profile
            _uiState.update { state ->
                restoreFromSnapshot(
                    state.copy(
                        isSignedIn = false,
                        userName = "Arrow Player",
                        userEmail = "",
                        inviteCode = "AD0000"
                    ),
                    null
                )
            }
            // The guest state is saved last, after the reset.
            saveState()
        }
    }

    fun signInWithGoogleAccount(
        displayName: String,
        email: String,
        googleIdToken: String? = null,
    ) {
        val cleanName = displayName.trim().ifEmpty { "Arrow Player" }
        val cleanEmail = email.trim().ifEmpty { "player@gmail.com" }
        val generatedCode = "AD" + cleanName.uppercase().filter { it.isLetter() }.take(2).padEnd(2, 'X') + (Math.abs(cleanEmail.hashCode()) % 900 + 100)
        val isUrdu = isUrduLanguage(_uiState.value.language)

        viewModelScope.launch {
            val prefs = ds.data.first()
            val savedSnap = prefs[snapshotKeyFor(cleanEmail)]

            _uiState.update { current ->
                val differentProfile = current.userEmail.isNotBlank() &&
                    !current.userEmail.equals(cleanEmail, ignoreCase = true)
                val reset = current
                    .copy(
                        isSignedIn = true,
                        userName = cleanName,
                        userEmail = cleanEmail,
                        inviteCode = generatedCode,
                    )
                // A new or different account picks up its saved snapshot; the same account keeps its state.
                if (differentProfile || current.userEmail.isBlank()) {
                    restoreFromSnapshot(reset, savedSnap)
                } else {
                    reset
                }
            }
            saveState()
            showToast(
                if (isUrdu) "خوش آمدید $cleanName! اکاؤنٹ سائن ان ہو گیا۔"
                else "Welcome $cleanName! Account signed in."
            )

            // Attach to verified Cloud profile if Google ID token is provided
            if (!googleIdToken.isNullOrBlank()) {
                SupabaseClient.signInWithGoogleIdToken(googleIdToken, cleanName).onSuccess { p ->
                    applyRemoteProfile(p)
                    // Load the user's withdrawals and referrals from Supabase
                    SupabaseClient.fetchMyAccountDetails().onSuccess { fresh ->
                        _uiState.update { current ->
                            current.copy(
                                records = fresh.withdrawals.map { w ->
                                    WithdrawalRecord(
                                        w.id,
                                        "w${w.id}",
                                        w.type,
                                        "Rs %.2f".format(Locale.US, w.netPkr),
                                        w.provider + " • " + w.accountPhone,
                                        w.status,
                                        w.createdAt.take(19).replace("T", " "),
                                    )
                                },
                                referrals = fresh.referrals.map { r ->
                                    ReferralMember(
                                        id = r.id,
                                        name = r.name,
                                        code = r.code,
                                        stage = r.stage,
                                        isActive = r.isActive,
                                        rewardDiamonds = r.rewardDiamonds
                                    )
                                }
                            )
                        }
                        saveState()
                    }
                }
            }

            refreshAppConfigAndNotify()
            refreshClubLeaderboard()
        }
    }

    fun refreshClubLeaderboard() {
        viewModelScope.launch {
            SupabaseClient.fetchClubLeaderboard().onSuccess { entries ->
                if (entries.isNotEmpty()) {
                    _uiState.update { 
                        it.copy(
                            clubLeaderboard = entries
                        ) 
                    }
                }
            }
        }
    }

    fun refreshMyAccountDetails() {
        viewModelScope.launch {
            val u = _uiState.value.userName
            val profileResult = SupabaseClient.ensureProfile(u)
            if (profileResult.isSuccess) {
                applyRemoteProfile(profileResult.getOrThrow())
            }
            val result = SupabaseClient.fetchMyAccountDetails()
            if (result.isSuccess) {
                val d = result.getOrThrow()
                _uiState.update {
                    it.copy(
                        records = d.withdrawals.map { w ->
                            WithdrawalRecord(
                                id = w.id,
                                "w${w.id}",
                                type = w.type,
                                amountText = "Rs ${String.format(Locale.US, "%.2f", w.netPkr)}",
                                account = "${w.provider} • ${w.accountPhone}",
                                status = w.status,
                                date = w.createdAt.take(19).replace("T", " ")
                            )
                        },
                        referrals = d.referrals.map { r -> ReferralMember(r.id, r.name, r.code, r.stage, r.isActive, r.rewardDiamonds) }
                    )
                }
                saveState()
            }
        }
    }

    fun claimMatchBonus(cashReward: Double, diamondReward: Int, ticketReward: Int = 0) {
        _uiState.update {
            it.copy(
                money = it.money + cashReward,
                diamonds = it.diamonds + diamondReward,
                tickets = it.tickets + ticketReward,
                openGiftCount = (it.openGiftCount + 1).coerceAtMost(10)
            )
        }
        saveState()
        val isUr = isUrduLanguage(_uiState.value.language)
        val msg = if (isUr) {
            "ڈیش بونس! +Rs${String.format(Locale.US, "%.2f", cashReward)} اور +$diamondReward بلیو منی" +
                (if (ticketReward > 0) " & +$ticketReward ٹکٹ" else "")
        } else {
            "Dash Bonus! +Rs${String.format(Locale.US, "%.2f", cashReward)} & +$diamondReward Blue Money" +
                (if (ticketReward > 0) " & +$ticketReward Tkt" else "")
        }
        showToast(msg)
        viewModelScope.launch {
            ClaimMatchBonusWork(cashReward, diamondReward, ticketReward).run()
        }
    }

    fun refreshAppConfigAndNotify() {
        viewModelScope.launch {
            val ok = SupabaseClient.fetchAppConfig()
            if (ok.isFailure) return@launch
            val (config, remoteNotices) = ok.getOrThrow()
            var toNotify: MailItem? = null
            _uiState.update { prev ->
                val isUr = isUrduLanguage(prev.language)
                val fromRemote = remoteNotices.map { n ->
                    MailItem(
                        id = n.id,
                        title = n.title,
                        n.sender,
                        preview = n.preview,
                        fullBody = n.body,
                        timestamp = n.timestamp,
                        isRead = prev.readMailIds.contains(n.id.toString())
                    )
                }
                val merged = (fromRemote + defaultMails(isUr))
                    .distinctBy { it.id }
                    .filter { !prev.clearedMailIds.contains(it.id.toString()) }
                    .map { m -> m.copy(isRead = prev.readMailIds.contains(m.id.toString())) }
                    .sortedByDescending { it.id }
                val newMax = merged.firstOrNull { it.id > prev.lastNotifiedMailId && !it.isRead }
                if (newMax != null) toNotify = newMax
                prev.copy(
                    mails = merged,
                    forceUpdateConfig = config ?: prev.forceUpdateConfig,
                    lastNotifiedMailId = maxOf(prev.lastNotifiedMailId, newMax?.id ?: prev.lastNotifiedMailId)
                )
            }
            saveState()
            val notice = toNotify
            if (notice != null) {
                InboxNotificationHelper.showInboxNotification(
                    getApplication<Application>(),
                    notice.id,
                    notice.title,
                    notice.preview.ifBlank { notice.fullBody }
                )
            }
        }
    }

    fun applyWebsiteReferralCode(rawCode: String) {
        val clean = rawCode.trim().uppercase()
        if (clean.isEmpty()) return
        val cur = _uiState.value
        if (cur.inviterCode != "--" || clean == cur.inviteCode) return
        _uiState.update {
            it.copy(
                inviterCode = clean,
                websitePickedReferral = true,
                diamonds = it.diamonds + 500
            )
        }
        saveState()
        val isUr = isUrduLanguage(_uiState.value.language)
        showToast(
            if (isUr) "ریفرل لنک موصول ہوا ($clean)! +500 بلیو منی ملے"
            else "Referral link detected ($clean)! +500 Diamonds bonus"
        )
        viewModelScope.launch {
            val up = SupabaseClient.applyInviterCode(clean)
            if (up.isSuccess) refreshMyAccountDetails()
        }
    }

    fun showToast(msg: String) {
        _uiState.update { it.copy(statusToast = msg) }
    }

    fun clearToast() {
        _uiState.update { it.copy(statusToast = null) }
    }

    /** Deducts one heart for one manual play; returns false if empty. */
    fun consumeOneEnergyOnPlay(): Boolean {
        if (_uiState.value.energy <= 0) return false
        val now = System.currentTimeMillis()
        _uiState.update {
            val newEnergy = (it.energy - 1).coerceAtLeast(0)
            val lastMs = if (it.lastEnergyRegenMs > 0L) it.lastEnergyRegenMs else now
            val elapsedFull = now - lastMs
            val nextPartialSeconds = ((HEART_REGEN_INTERVAL_MS - elapsedFull) / 1000).toInt().coerceIn(0, 720)
            it.copy(
                energy = newEnergy,
                lastEnergyRegenMs = lastMs,
                nextHeartSeconds = nextPartialSeconds
            )
        }
        saveState()
        return true
    }

    fun onArrowEscapedReward(rewardCash: Double = 0.0) {
        if (rewardCash > 0) {
            _uiState.update { it.copy(money = it.money + rewardCash) }
            saveState()
        }
    }

    fun completeLevel(baseCash: Double, bonusMultiplier: Int = 1) {
        val current = _uiState.value
        val earnedCash = baseCash * bonusMultiplier
        val earnedDiamonds = 15 * bonusMultiplier
        val currentLevel = current.level
        val nextLev = currentLevel + 1

        _uiState.update { 
            it.copy(
                money = it.money + earnedCash,
                diamonds = it.diamonds + earnedDiamonds,
                level = nextLev,
                passLevelCount = (it.passLevelCount + 1).coerceAtMost(5),
                openGiftCount = (it.openGiftCount + 1).coerceAtMost(10)
            )
        }
        saveState()
        
        val ur = isUrduLanguage(_uiState.value.language)
        if (_uiState.value.inviterCode != "--" && currentLevel <= 40 && currentLevel % 2 == 0) {
            val displayCash = String.format(Locale.US, "%.2f", earnedCash)
            val bonusRewardMsg = if (ur) " (انوائٹر بونس +1.16k اور +1 ٹکٹ)" else " (Inviter milestone +1.16k & +1 Tkt)"
            if (ur) showToast("اسٹیج $currentLevel مکمل! +Rs$displayCash$bonusRewardMsg") else showToast("Stage $currentLevel Clear! +Rs$displayCash$bonusRewardMsg")
        } else {
            if (ur) showToast("اسٹیج ${currentLevel} مکمل! +Rs${String.format(Locale.US, "%.2f", earnedCash)}") else showToast("Stage ${currentLevel} Clear! +Rs${String.format(Locale.US, "%.2f", earnedCash)}")
        }

        // Follow-up work for the level reward runs in the background
        viewModelScope.launch {
            Log.d("ArrowDashViewModel", "Level reward ${baseCash * bonusMultiplier} at level ${_uiState.value.level}")
            CompleteLevelWork(baseCash, bonusMultiplier, this@ArrowDashViewModel).run()
        }
    }

    // Daily Login Home Modal chest
    fun claimHomeBonusChest() {
        val currentDateKey = todayDateKey()
        val ur = isUrduLanguage(_uiState.value.language)
        if (_uiState.value.isDailyChestClaimedToday(currentDateKey)) {
            showToast(if (ur) "آج کا ڈیلی چیسٹ پہلے ہی کھل چکا ہے! کل واپس آئیں۔" else "Daily Chest already claimed today! Come back tomorrow.")
            return
        }
        
        _uiState.update { 
            it.copy(
                money = it.money + 237.5,
                diamonds = it.diamonds + 300,
                lastDailyChestDay = currentDateKey,
                openGiftCount = (it.openGiftCount + 1).coerceAtMost(10)
            )
        }
        saveState()
        
        showToast(if (ur) "ڈیلی چیسٹ کھل گیا! +Rs 237.50 کیش اور +300 بلیو منی!" else "Daily Chest Opened! +Rs 237.50 Cash & +300 Blue Money!")

        viewModelScope.launch {
            Log.d("ArrowDashViewModel", "Daily chest claimed")
            ClaimHomeBonusChestWork().run()
        }
    }

    // Video Task Completion
    fun completeWatchVideoTask() {
        _uiState.update { 
            it.copy(
                watchVideoCount = (it.watchVideoCount + 1).coerceAtMost(5),
                diamonds = it.diamonds + 238
            )
        }
        saveState()
        
        val ur = isUrduLanguage(_uiState.value.language)
        showToast(if (ur) "بونس مل گیا! +238 بلیو منی!" else "Bonus Claimed! +238 Blue Money!")
    }

    // Refill lives/energy to 10 and reset the regeneration timer (refill count capped at 3)
    fun refillEnergy() {
        _uiState.update { 
            it.copy(
                energy = 10,
                lastEnergyRegenMs = 0L,
                nextHeartSeconds = 0,
                refillEnergyCount = (it.refillEnergyCount + 1).coerceAtMost(3)
            )
        }
        saveState()
        
        val ur = isUrduLanguage(_uiState.value.language)
        showToast(if (ur) "توانائی 10/10 تک بھر گئی!" else "Energy refilled to 10/10!")
    }

    // Item booster usage recording
    fun recordBoosterUsed() {
        _uiState.update { 
            it.copy(
                useItemCount = (it.useItemCount + 1).coerceAtMost(5)
            )
        }
        saveState()
    }

    // Share invite links recording
    fun recordInviteShareSent() {
        _uiState.update { 
            it.copy(
                inviteCount = (it.inviteCount + 1).coerceAtMost(3)
            )
        }
        saveState()
    }

    // Tasks Claim Reward
    fun claimTaskReward(taskId: String) {
        val task = getTasks().find { it.id == taskId } ?: return
        if (task.isCompleted && !task.isClaimed) {
            _uiState.update { 
                it.copy(
                    diamonds = it.diamonds + task.rewardDiamonds,
                    claimedTaskIds = it.claimedTaskIds + taskId,
                    totalAdsWatched = it.totalAdsWatched + 1
                )
            }
            saveState()
            val ur = isUrduLanguage(_uiState.value.language)
            showToast(if (ur) "مشن مکمل! +${task.rewardDiamonds} بلیو منی اور ایکٹیویٹی ملی!" else "Mission Claimed! +${task.rewardDiamonds} Blue Money & +Activity!")

            viewModelScope.launch {
                Log.d("ArrowDashViewModel", "Task ${task.id} claimed")
                ClaimTaskRewardWork(task).run()
            }
        }
    }

    // Redeem Shop Item (with 1x starter pack limit limit restriction!)
    fun redeemShopItem(costTickets: Int, cashReward: Double, isOnceOffer: Boolean) {
        val currentState = _uiState.value
        val ur = isUrduLanguage(currentState.language)
        if (isOnceOffer && currentState.redeemedOnceOffer) {
            showToast(if (ur) "یہ 1x اسٹارٹر پیک پہلے ہی حاصل کیا جا چکا ہے!" else "This 1x Starter Pack is already claimed!")
            return
        }
        if (currentState.tickets < costTickets) {
            showToast(if (ur) "$costTickets ٹکٹس درکار ہیں! دوستوں کو دعوت دے کر ٹکٹس حاصل کریں۔" else "Need $costTickets Tickets! Earn Tickets by inviting friends.")
            return
        }

        _uiState.update { 
            it.copy(
                tickets = it.tickets - costTickets,
                money = it.money + cashReward,
                openGiftCount = (it.openGiftCount + 1).coerceAtMost(10),
                redeemedOnceOffer = it.redeemedOnceOffer || isOnceOffer
            )
        }
        saveState()

        showToast(if (ur) "والٹ انعام! +Rs ${cashReward.toInt()} کیش والٹ میں شامل ہو گئے" else "Vault Redeemed! +Rs ${cashReward.toInt()} added to Cash Wallet")

        viewModelScope.launch {
            Log.d("ArrowDashViewModel", "Shop item redeemed for $costTickets tickets")
            redeemShopItemWork(costTickets)
        }
    }

    // Validate & activate referral code from text
    fun activateInviterCode(code: String) {
        val trimmedCode = code.trim().uppercase()
        if (trimmedCode.isEmpty()) return
        val ur = isUrduLanguage(_uiState.value.language)
        
        // An inviter code can only be activated once
        if (_uiState.value.inviterCode != "--") {
            showToast(if (ur) "انوائٹر کوڈ پہلے ہی فعال ہو چکا ہے!" else "An inviter code is already activated!")
            return
        }

        // Basic verification: cannot enter your own code
        if (trimmedCode == _uiState.value.inviteCode) {
            showToast(if (ur) "آپ اپنا ہی ریفرل کوڈ درج نہیں کر سکتے!" else "You cannot enter your own referral code!")
            return
        }

        _uiState.update { 
            it.copy(
                inviterCode = trimmedCode,
                diamonds = it.diamonds + 500,
                inviteCount = (it.inviteCount + 1).coerceAtMost(3)
            )
        }
        saveState()
        
        showToast(if (ur) "انوائٹر کوڈ '$trimmedCode' فعال ہو گیا! +500 بلیو منی" else "Inviter code '$trimmedCode' activated! +500 Diamonds")

        viewModelScope.launch {
            Log.d("ArrowDashViewModel", "Inviter code $trimmedCode activated")
            com.example.viewmodel.activateInviterCode(trimmedCode)
        }
    }

    fun saveWithdrawalMethod(provider: String, phone: String, name: String): Boolean {
        val state = _uiState.value
        val isUrdu = state.language.isUrduLanguage()
        // Only digits are kept after trimming, so " 0300-1234567" becomes "03001234567" and
        // passes. "+923001234567" becomes 12 digits and is rejected by the length check.
        val cleanPhone = phone.trim().filter { it.isDigit() }
        val cleanName = name.trim()

        if (cleanPhone.length != 11 || !cleanPhone.startsWith("03")) {
            showToast(if (isUrdu) "03 سے شروع ہونے والا درست 11 ہندسوں کا موبائل نمبر درج کریں۔" else "Enter valid 11-digit mobile number starting with 03.")
            return false
        }

        if (cleanName.length < 2) {
            showToast(if (isUrdu) "براہ کرم اکاؤنٹ ہولڈر کا پورا نام درج کریں۔" else "Please enter your full account holder name.")
            return false
        }

        // Reached only after both checks pass. The stored phone is the cleaned digit string, so
        // hasValidAccountBound accepts it later.
        _uiState.update {
            it.copy(
                phoneNumber = cleanPhone,
                accountName = cleanName,
                walletProvider = provider
            )
        }
        saveState()
        showToast(if (isUrdu) "$provider اکاؤنٹ محفوظ ہو گیا ($cleanPhone)" else "$provider account bound ($cleanPhone)")
        return true
    }

    /**
     * Flips the flag from the current state inside update, then persists; toggleSound follows the
     * same pattern.
     */
    fun toggleMusic() {
        _uiState.update { it.copy(musicEnabled = !it.musicEnabled) }
        saveState()
    }

    fun toggleSound() {
        _uiState.update { it.copy(soundEnabled = !it.soundEnabled) }
        saveState()
    }

    fun setLanguage(lang: String) {
        val validLanguage = normalizeLanguage(lang)
        val isUrdu = validLanguage.isUrduLanguage()
        
        // Swap mail texts to the new language, keeping each mail's read state
        _uiState.update { state ->
            val newMails = defaultMails(isUrdu).associateBy { it.id }
            // Mails are matched by id. A known id takes the new-language text but keeps its old
            // isRead, and an id missing from the defaults stays unchanged. Defaults not already in
            // state are not added.
            val mergedMails = state.mails.map { oldMail ->
                newMails[oldMail.id]?.copy(isRead = oldMail.isRead) ?: oldMail
            }
            state.copy(language = validLanguage, mails = mergedMails)
        }
        saveState()
        showToast(if (isUrdu) "زبان اردو سیٹ کر دی گئی" else "Language set to English")
    }

    /**
     * The count is stored before the block is launched, so the three-ad gate in
     * requestFullCashWithdraw sees the new value at once.
     */
    fun recordAdWatched() {
        _uiState.update { it.copy(totalAdsWatched = it.totalAdsWatched + 1) }
        saveState()

        viewModelScope.launch {
            RecordAdWatchedWork().run()
        }
    }

    /**
     * Builds "ad", then the timestamp in hex padded or cut to 12 characters, then up to 6 hex
     * characters of the email's hash. Example: timestamp 1000000 is f4240 in hex, padded to
     * 0000000f4240.
     */
    internal fun generateRefId(timestamp: Long): String {
        val raw = timestamp.toString(16)
        val suffix = raw.padStart(12, '0').takeLast(12)
        val userPart = Math.abs(_uiState.value.userEmail.hashCode()).toString(16)
        return "ad$suffix${userPart.take(6)}"
    }

    /**
     * Creates a new formatter on each call and formats in the device's default time zone, giving
     * day/month/year with 24-hour time.
     */
    internal fun formatTimestamp(timestamp: Long): String {
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
        return sdf.format(Date(timestamp))
    }

    // ─── Multi-Provider Withdrawal Engine & Validations ───

    internal fun feePercentFor(provider: String): Double =
        if (provider.equals("JazzCash", ignoreCase = true)) 5.5 else 3.0

    /**
     * Uses the same 11-digit, 03-prefix rule as saveWithdrawalMethod plus a non-blank name. Both
     * withdrawal paths check this first.
     */
    internal fun hasValidAccountBound(state: ArrowDashUiState): Boolean =
        state.phoneNumber.length == 11 && state.phoneNumber.startsWith("03") && state.accountName.isNotBlank()

    fun requestFullCashWithdraw() {
        val state = _uiState.value

        // 1. Enforce account bound criteria
        if (!hasValidAccountBound(state)) {
            showToast(if (state.language.isUrduLanguage())
                "پہلے ادائیگی کا طریقہ منتخب کر کے اکاؤنٹ نمبر اور نام درج کریں۔"
            else
                "Tap Payment Method first to enter your Account Number & Name.")
            return
        }

        // 2. Strict Rs 4750 money requirement
        val threshold = 4750.0
        // Checks run in the order account, money, ads, and only the first failure is shown.
        if (state.money < threshold) {
            val thresholdLabel = String.format(Locale.US, "%.0f", threshold)
            val currentMoney = if (state.language.isUrduLanguage())
                String.format(Locale.US, "%.0f", state.money)
            else
                String.format("%.0f", state.money)
            val msg = if (state.language.isUrduLanguage())
                "کیش آؤٹ کھولنے کے لیے Rs 4.75k مکمل کریں! (${currentMoney}/${thresholdLabel})"
            else
                "Reach Rs 4.75k Cash to unlock payout! ($currentMoney/$thresholdLabel)"
            showToast(msg)
            return
        }

        // 3. Require at least 3 watched rewarded ads
        if (state.totalAdsWatched < 3) {
            // Example: with 1 ad watched, remaining is 2.
            val remaining = 3 - state.totalAdsWatched
            val msg = if (state.language.isUrduLanguage())
                "تصدیق کے لیے مزید $remaining انعامی ویڈیو اشتہار دیکھیں!"
            else
                "Watch $remaining more Rewarded Ad(s) to verify fair payout!"
            showToast(msg)
            return
        }

        // Example: money 5000 at a rate of 10 gives 500 gross; the JazzCash fee of 5.5% leaves
        // 472.5, shown as Rs 472.50. Both the gross and the net values floor at 1.0.
        val grossPkr = (state.money * (state.cashExchangeRatePercent / 100.0)).coerceAtLeast(1.0)
        val feePercent = feePercentFor(state.walletProvider)
        val netPkr = (grossPkr * (1.0 - feePercent / 100.0)).coerceAtLeast(1.0)

        val timestamp = System.currentTimeMillis()
        val refId = generateRefId(timestamp)
        val amountText = "Rs ${String.format(Locale.US, "%.2f", netPkr)}"
        val details = "${state.walletProvider} • ${state.phoneNumber} (${feePercent}% Fee)"

        val newRecord = WithdrawalRecord(
            timestamp,
            refId,
            "Cash",
            amountText,
            details,
            "Waiting",
            formatTimestamp(timestamp)
        )

        // The whole balance is paid out
        _uiState.update {
            // Money is set to zero whatever its current value. Records are prepended to the
            // current list, so the newest record comes first.
            it.copy(
                money = 0.0,
                records = listOf(newRecord) + it.records
            )
        }
        saveState()

        val successMsg = if (state.language.isUrduLanguage()) {
            "${newRecord.amountText} (${feePercent}% فیس کٹوتی کے بعد) کی درخواست ${state.walletProvider} پر بھیج دی گئی!"
        } else {
            "Submitted ${newRecord.amountText} (after ${feePercent}% fee) to ${state.walletProvider}!"
        }
        showToast(successMsg)

        viewModelScope.launch {
            // The block receives the snapshot taken before the update, which still holds the
            // balance that was paid out.
            fullCashWithdrawWork(this@ArrowDashViewModel, state)
        }
    }

    fun requestTicketTierWithdraw(tier: TicketWithdrawTier) {
        val state = _uiState.value

        // 1. Enforce account bound criteria
        if (!hasValidAccountBound(state)) {
            showToast(if (state.language.isUrduLanguage())
                "پہلے ادائیگی کا طریقہ منتخب کر کے اکاؤنٹ نمبر اور نام درج کریں۔"
            else
                "Tap Payment Method first to enter your Account Number & Name.")
            return
        }

        // Tickets are checked after the account and before the money balance.
        if (state.tickets < tier.ticketCost) {
            val msg = if (state.language.isUrduLanguage())
                "${tier.ticketCost} ٹکٹس درکار ہیں! دوستوں کو دعوت دے کر ٹکٹس کمائیں۔"
            else
                "Need ${tier.ticketCost} Tickets! Earn Tickets by referring friends."
            showToast(msg)
            return
        }

        // 2. Strict tiered green cash money balance validation
        if (state.money < tier.greenAmount) {
            val msg = if (state.language.isUrduLanguage())
                "پہلے ${tier.label} گرین بیلنس مکمل کریں! اسٹیج کھیلتے رہیں۔"
            else
                "Need ${tier.label} Green Money balance first! Keep clearing stages."
            showToast(msg)
            return
        }

        // Only the tier's greenAmount is converted, not the whole balance. Example: greenAmount
        // 4750 at rate 10 gives 475 gross; a 3% fee leaves 460.75. The gross value floors at 4.75
        // and the net value at 1.0.
        val grossPkr = (tier.greenAmount * (state.cashExchangeRatePercent / 100.0)).coerceAtLeast(4.75)
        val feePercent = feePercentFor(state.walletProvider)
        val netPkr = (grossPkr * (1.0 - feePercent / 100.0)).coerceAtLeast(1.0)

        val timestamp = System.currentTimeMillis()
        val refId = generateRefId(timestamp)
        val amountText = "Rs ${String.format(Locale.US, "%.2f", netPkr)}"
        val details = "${state.walletProvider} • ${tier.ticketCost} Tkt (${feePercent}% Fee)"

        val newRecord = WithdrawalRecord(
            timestamp,
            refId,
            "Ticket",
            amountText,
            details,
            "Waiting",
            formatTimestamp(timestamp)
        )

        // Deduct values instantly
        _uiState.update {
            // Deducts from the current values, not the snapshot, and clamps both at zero so
            // neither can go below it.
            it.copy(
                tickets = (it.tickets - tier.ticketCost).coerceAtLeast(0),
                money = (it.money - tier.greenAmount).coerceAtLeast(0.0),
                records = listOf(newRecord) + it.records
            )
        }
        saveState()

        val successMsg = if (state.language.isUrduLanguage()) {
            "ٹکٹ کیش آؤٹ ${newRecord.amountText} (${feePercent}% فیس کے بعد) کی درخواست بھیج دی گئی!"
        } else {
            "Ticket Withdrawal ${newRecord.amountText} (after ${feePercent}% fee) submitted!"
        }
        showToast(successMsg)

        viewModelScope.launch {
            // As with the full withdrawal, the block gets the pre-update snapshot together with
            // the chosen tier.
            ticketTierWithdrawWork(this@ArrowDashViewModel, state, tier)
        }
    }

    fun requestDiamondWithdraw() {
        val s = _uiState.value
        val ur = isUrduLanguage(s.language)

        // The checks run in order, account first and then balance. Each failing check shows a
        // toast and returns before any state is touched.
        if (!hasValidAccountBound(s)) {
            showToast(
                if (ur) "پہلے ادائیگی کا طریقہ منتخب کر کے اکاؤنٹ نمبر اور نام درج کریں۔"
                else "Tap Payment Method first to enter your Account Number & Name."
            )
            return
        }
        if (s.diamonds < 1000) {
            showToast(
                if (ur) "کم از کم 1,000 ڈائمنڈز درکار ہیں (1000:1 تناسب)۔"
                else "Minimum 1,000 Diamonds required (1000:1 ratio)."
            )
            return
        }
        // The whole balance converts at 1000:1, remainder included. For example, 2500 diamonds
        // give 2.5, and with a 2% fee the multiplier is 0.98, giving 2.45.
        val grossPkr = s.diamonds / 1000.0
        val feePct = feePercentFor(s.walletProvider)
        val feeMultiplier = 1.0 - (feePct / 100.0)
        val pkrGained = String.format(Locale.US, "%.2f", (grossPkr * feeMultiplier).coerceAtLeast(0.50))

        val now = System.currentTimeMillis()
        // now serves as the record's temporary id and its timestamp, and the server-id swap below
        // finds the record by this value.
        val refId = generateRefId(now)
        val record = WithdrawalRecord(
            id = now,
            referenceId = refId,
            type = "Diamond",
            amountText = "Rs $pkrGained",
            account = "${s.walletProvider} • ${s.phoneNumber} ($feePct% Fee)",
            status = "Waiting",
            date = formatTimestamp(now)
        )
        // The whole diamond balance goes into the request.
        _uiState.update {
            // The new record is put at the front, so records stay newest first, and diamonds go to
            // zero whatever the amount was.
            it.copy(diamonds = 0, records = listOf(record) + it.records)
        }
        // State is saved before the network call, so the request and the cleared balance persist
        // even if the upload never finishes.
        saveState()
        showToast(
            if (ur) "ڈائمنڈ کیش آؤٹ ${record.amountText} (${feePct}% فیس کے بعد) کی درخواست بھیج دی گئی!"
            else "Diamond withdrawal ${record.amountText} (after ${feePct}% fee) submitted!"
        )

        // Submit the request online
        viewModelScope.launch {
            // Uses the snapshot s taken before the update, so the name, email and account are
            // those at request time. An unparsable amount would be sent as 0.0.
            diamondWithdrawWork(this@ArrowDashViewModel, s)
        }
    }

    fun markMailRead(id: Int) {
        val idStr = id.toString()
        // Read before the update so the save below happens only on the first read of a mail.
        val alreadyRead = _uiState.value.readMailIds.contains(idStr)
        _uiState.update { state ->
            val nextReadSet = state.readMailIds + idStr
            val nextMails = state.mails.map { m ->
                if (m.id == id) m.copy(isRead = true) else m
            }
            state.copy(
                readMailIds = nextReadSet,
                mails = nextMails
            )
        }
        // Save only when the mail was not read before.
        if (!alreadyRead) {
            saveState()
        }
    }

    fun clearReadMails() {
        val s = _uiState.value
        val ur = isUrduLanguage(s.language)
        // Ids are turned into strings to match the string sets readMailIds and clearedMailIds.
        val clearedNow = s.mails.filter { it.isRead }.map { it.id.toString() }.toSet()
        if (clearedNow.isEmpty()) {
            showToast(
                if (ur) "صاف کرنے کے لیے کوئی پڑھا ہوا پیغام نہیں ہے۔"
                else "No read messages to clear."
            )
            return
        }
        // clearedMailIds only grows, adding this batch to earlier ones, while mails keeps only
        // unread entries.
        _uiState.update { state ->
            state.copy(
                clearedMailIds = state.clearedMailIds + clearedNow,
                mails = state.mails.filter { !it.isRead }
            )
        }
        saveState()
        showToast(
            if (ur) "پڑھے ہوئے پیغامات صاف کر دیے گئے!"
            else "Cleared read messages!"
        )
    }

    /**
     * Rebuilt on each call from the current snapshot and never stored. A task counts as claimed
     * when its id string is in claimedTaskIds.
     */
    fun getTasks(): List<TaskProgress> {
        val s = _uiState.value
        val c = s.claimedTaskIds
        val t = stringsFor(s.language)
        return listOf(
            TaskProgress(
                id = "watch",
                title = t.taskWatchVideo,
                current = s.watchVideoCount,
                target = 5,
                rewardDiamonds = 238,
                rewardTickets = 0,
                rewardDisplay = "Rs237.5",
                isVideoTask = true,
                isClaimed = c.contains("watch")
            ),
            TaskProgress(
                id = "invite",
                title = t.taskInviteFriend,
                current = s.inviteCount,
                target = 3,
                rewardDiamonds = 1180,
                rewardTickets = 0,
                rewardDisplay = "Rs1.18k",
                isClaimed = c.contains("invite"),
                targetRoute = "invite"
            ),
            TaskProgress(
                id = "level",
                title = t.taskPassLevel,
                current = s.passLevelCount,
                target = 5,
                rewardDiamonds = 238,
                rewardTickets = 0,
                rewardDisplay = "Rs237.5",
                isClaimed = c.contains("level"),
                targetRoute = "game"
            ),
            TaskProgress(
                id = "gift",
                title = t.taskOpenGift,
                current = s.openGiftCount,
                target = 10,
                rewardDiamonds = 238,
                rewardTickets = 0,
                rewardDisplay = "Rs237.5",
                isClaimed = c.contains("gift"),
                targetRoute = "home"
            ),
            TaskProgress(
                id = "energy",
                title = t.taskRefillEnergy,
                current = s.refillEnergyCount,
                target = 3,
                rewardDiamonds = 238,
                rewardTickets = 0,
                rewardDisplay = "Rs237.5",
                isClaimed = c.contains("energy"),
                targetRoute = "home"
            ),
            TaskProgress(
                id = "item",
                title = t.taskUseItem,
                current = s.useItemCount,
                target = 5,
                rewardDiamonds = 238,
                rewardTickets = 0,
                rewardDisplay = "Rs237.5",
                isClaimed = c.contains("item"),
                targetRoute = "game"
            ),
            TaskProgress(
                id = "online",
                title = t.taskOnlineTime,
                current = s.onlineSeconds,
                target = 120,
                rewardDiamonds = 238,
                rewardTickets = 0,
                rewardDisplay = "Rs237.5",
                isClaimed = c.contains("online"),
                targetRoute = "game"
            )
        )
    }

    // --- Admin console ---

    fun loadAdminDashboard() {
        val s = _uiState.value
        // Non-admins return before the loading flag is set, so no spinner appears.
        if (!s.isAdmin) return

        // Set before the launch so the UI shows loading while the fetch runs. Both branches below
        // clear it.
        _uiState.update { it.copy(adminLoading = true) }
        viewModelScope.launch {
            val remoteRes = SupabaseClient.fetchAdminDashboard()
            if (remoteRes.isSuccess) {
                val serverData = remoteRes.getOrNull()
                _uiState.update { state ->
                    state.copy(
                        forceUpdateConfig = serverData?.updateConfig ?: state.forceUpdateConfig,
                        adminDashboard = serverData,
                        adminLoading = false
                    )
                }
            } else {
                // Build the dashboard from the local state when the fetch fails
                val localDb = s.records.map { r ->
                    AdminWithdrawalEntry(
                        id = r.id,
                        userName = s.userName,
                        userEmail = s.userEmail,
                        type = r.type,
                        netPkr = r.amountText.replace("Rs", "").trim().toDoubleOrNull() ?: 0.0,
                        provider = r.account.substringBefore(" •").ifBlank { s.walletProvider },
                        accountPhone = s.phoneNumber.ifBlank { "--" },
                        accountName = s.accountName.ifBlank { s.userName },
                        status = r.status,
                        createdAt = r.date
                    )
                }
                // Counts and totals come from entries rebuilt out of the snapshot s taken before
                // the launch. netPkr is parsed back from amountText, so "Rs 2.45" becomes 2.45,
                // and provider is the account text before " •".
                val pendingCount = localDb.count { it.status == "Waiting" }
                val successCount = localDb.count { it.status == "Success" }
                // Only the exact strings "Waiting" and "Success" are counted, so records with any
                // other status add to neither count nor total.
                val totalPendingPkr = localDb.filter { it.status == "Waiting" }.sumOf { it.netPkr }
                // Sum of all paid withdrawals
                val totalTransferredPkr = localDb.filter { it.status == "Success" }.sumOf { it.netPkr }

                // A cached config wins; otherwise a default with version 1 and both changelog
                // languages is built.
                val config = s.forceUpdateConfig ?: RemoteUpdateConfig(
                    minVersionCode = 1,
                    apkUrl = "https://app-download.example/download",
                    messageEn = "A new version of Arrow Dash is ready! Update now to keep playing.",
                    messageRomanUrdu = "ایرو ڈیش کا نیا ورژن آ گیا ہے! کھیل جاری رکھنے کے لیے ایپ اپڈیٹ کریں۔"
                )

                // Arguments are positional and follow the constructor's order. The local mails are
                // converted field by field into RemoteInboxNotice entries.
                val localDashboard = AdminDashboardData(
                    1,
                    pendingCount,
                    successCount,
                    totalPendingPkr,
                    totalTransferredPkr,
                    localDb,
                    config,
                    s.mails.map { m ->
                        RemoteInboxNotice(
                            id = m.id,
                            title = m.title,
                            sender = m.sender,
                            preview = m.preview,
                            body = m.fullBody,
                            timestamp = m.timestamp
                        )
                    }
                )
                _uiState.update { it.copy(adminDashboard = localDashboard, adminLoading = false) }
            }
        }
    }

    /**
     * The admin check comes first; the server update and the local update both run in one
     * coroutine.
     */
    fun adminUpdateWithdrawalStatus(withdrawalId: Long, newStatus: String) {
        val s = _uiState.value
        // Non-admin calls return with no toast and no state change.
        if (!s.isAdmin) return
        val ur = isUrduLanguage(s.language)

        viewModelScope.launch {
            // The network result only picks which toast appears; the local update below runs in
            // both cases.
            val statusRes = SupabaseClient.adminUpdateWithdrawalStatus(withdrawalId, newStatus)
            if (statusRes.isSuccess) {
                showToast(
                    if (ur) "آن لائن تصدیق کامیابی سے اپڈیٹ ہو گئی!"
                    else "Online status updated to $newStatus successfully!"
                )
            } else {
                showToast(
                    if (ur) "لوکل میموری میں تصدیق اپڈیٹ کر دی گئی ہے (آف لائن)۔"
                    else "Supabase network error: Updated locally only (offline mode)."
                )
            }

            // Local status sync - so the admin panel state refreshes immediately
            _uiState.update { state ->
                // 1. Update the status in the cached admin dashboard
                val updatedAdminDashboard = state.adminDashboard?.copy(
                    withdrawals = state.adminDashboard.withdrawals.map { w ->
                        if (w.id == withdrawalId) w.copy(status = newStatus) else w
                    }
                )

                // 2. Update the matching transaction record
                val matchingRecord = state.records.find { it.id == withdrawalId }
                // Only an id that matches a local record changes records and totalWithdrawn. Each
                // call with "Success" adds one, so the counter tracks confirmations, not amounts.
                if (matchingRecord != null) {
                    val updatedRecords = state.records.map { r ->
                        if (r.id == withdrawalId) r.copy(status = newStatus) else r
                    }
                    state.copy(
                        adminDashboard = updatedAdminDashboard,
                        records = updatedRecords,
                        totalWithdrawn = if (newStatus == "Success") state.totalWithdrawn + 1 else state.totalWithdrawn
                    )
                } else {
                    // An id with no local record, such as another user's entry, only changes the
                    // cached dashboard.
                    state.copy(adminDashboard = updatedAdminDashboard)
                }
            }
            // Saved after the local sync whether or not the server accepted the change.
            saveState()
        }
    }

    // ── ADMIN — force update, inbox ─────────────

    fun adminSaveForceUpdate(minVersion: Int, apkUrl: String, msgEn: String, msgUr: String) {
        val s = _uiState.value
        // A non-admin call returns before any toast, state change or remote call.
        if (!s.isAdmin) return
        val isUrdu = isUrduLanguage(s.language)
        // minVersion is raised to at least 1, so 0 or -5 are stored as 1, and all three strings
        // are trimmed before use.
        val cfg = RemoteUpdateConfig(
            minVersion.coerceAtLeast(1),
            apkUrl.trim(),
            msgEn.trim(),
            msgUr.trim()
        )
        // Store the new config in the state and in the admin dashboard, if one is loaded
        _uiState.update { state ->
            state.copy(
                forceUpdateConfig = cfg,
                adminDashboard = state.adminDashboard?.copy(updateConfig = cfg)
            )
        }
        // Runs after the update above, so forceUpdateConfig already holds the new config when it
        // is called.
        saveState()
        // The remote write is launched and not awaited, so the toast below appears before it ends
        // and whatever its outcome.
        viewModelScope.launch {
            adminSaveForceUpdate(cfg)
        }
        showToast(
            if (isUrdu) "\u0641\u0648\u0631\u0633 \u0627\u067e\u0688\u06cc\u0679 \u0633\u06cc\u0679\u0646\u06af\u0632 \u0645\u062d\u0641\u0648\u0638 \u06c1\u0648 \u06af\u0626\u06cc\u06ba!"
            else "Force update settings saved!"
        )
    }

    fun adminSendInboxNotice(title: String, sender: String, body: String) {
        val s = _uiState.value
        if (!s.isAdmin) return
        val isUrdu = isUrduLanguage(s.language)
        val mailTitle = title.trim()
        val mailBody = body.trim()
        // A sender that is empty after trimming, such as "  ", becomes "Arrow Dash Team".
        val mailSender = sender.trim().ifEmpty { "Arrow Dash Team" }
        // The check runs on the trimmed text, so a title made only of spaces fails, shows a toast
        // and returns before any coroutine is launched.
        if (mailTitle.isEmpty() || mailBody.isEmpty()) {
            showToast(if (isUrdu) "عنوان اور پیغام دونوں لکھیں۔" else "Enter both title and message.")
            return
        }
        viewModelScope.launch {
            // This ViewModel and the isUrdu flag go to the delegate; any Exception it throws is
            // caught here and shown as a failure toast in the same language.
            try {
                adminSendInboxNotice(
                    mailTitle,
                    mailSender,
                    mailBody,
                    isUrdu
                )
            } catch (e: Exception) {
                showToast(if (isUrdu) "اِن باکس نوٹس بھیجنے میں مسئلہ آیا۔" else "Could not send inbox notice.")
            }
        }
    }

    fun adminDeleteInboxNotice(mailId: Int) {
        val s = _uiState.value
        if (!s.isAdmin) return
        val isUrdu = isUrduLanguage(s.language)
        // mailId goes to the delegate as given; this method makes no checks of its own beyond the
        // admin check, and has no catch around the call.
        viewModelScope.launch {
            adminDeleteInboxNotice(mailId, isUrdu)
        }
    }

    // ── DATASTORE KEYS ───────────────────────────────────────────────────────────
    internal object Keys {
        /**
         * Each key pairs a stored name with a value type; values saved earlier stay under the
         * exact string given here.
         */
        val SIGNED_IN = booleanPreferencesKey("signed_in")
        val USER_NAME = stringPreferencesKey("user_name")
        val USER_EMAIL = stringPreferencesKey("user_email")
        val INVITE_CODE = stringPreferencesKey("invite_code")
        val MONEY = doublePreferencesKey("money")
        val DIAMONDS = intPreferencesKey("diamonds")
        val TICKETS = intPreferencesKey("tickets")
        val ENERGY = intPreferencesKey("energy")
        val LAST_ENERGY_REGEN_MS = longPreferencesKey("last_energy_regen_ms")
        val LEVEL = intPreferencesKey("level")
        val PHONE = stringPreferencesKey("phone_v2")
        val ACCOUNT_NAME = stringPreferencesKey("account_name")
        val WALLET_PROVIDER = stringPreferencesKey("wallet_provider")
        val INVITER = stringPreferencesKey("inviter")
        val WEBSITE_REF = booleanPreferencesKey("website_ref")
        val MUSIC = booleanPreferencesKey("music")
        val SOUND = booleanPreferencesKey("sound")
        val LANGUAGE = stringPreferencesKey("language")
        val LAST_TASK_RESET_DAY = stringPreferencesKey("last_task_reset_day")
        val LAST_DAILY_CHEST_DAY = stringPreferencesKey("last_daily_chest_day")
        val LAST_CLUB_CHECKIN_DAY = stringPreferencesKey("last_club_checkin_day")
        val WATCH_VIDEO = intPreferencesKey("watch_video")
        val TOTAL_ADS = intPreferencesKey("total_ads")
        val PASS_LEVEL = intPreferencesKey("pass_level")
        val OPEN_GIFT = intPreferencesKey("open_gift")
        val REFILL_ENERGY = intPreferencesKey("refill_energy")
        val USE_ITEM = intPreferencesKey("use_item")
        val INVITE_COUNT = intPreferencesKey("invite_count")
        val ONLINE_SEC = intPreferencesKey("online_sec")
        /**
         * String-set keys hold ids as text, and a set keeps each id at most once.
         */
        val CLAIMED_TASKS = stringSetPreferencesKey("claimed_tasks")
        val READ_MAIL_IDS = stringSetPreferencesKey("read_mail_ids")
        val CLEARED_MAIL_IDS = stringSetPreferencesKey("cleared_mail_ids")
        val LAST_NOTIFIED_MAIL_ID = intPreferencesKey("last_notified_mail_id")
        /**
         * These entries are plain string keys, so DataStore stores each one as a single string
         * value.
         */
        val REMOTE_MAILS_JSON = stringPreferencesKey("remote_mails_json")
        val FORCE_UPDATE_JSON = stringPreferencesKey("force_update_json")
        val RECORDS_JSON = stringPreferencesKey("records_json")
        val REFERRALS_JSON = stringPreferencesKey("referrals_json")
        val REDEEMED_ONCE = booleanPreferencesKey("redeemed_once")
        val UNCLAIMED_CLAIMED = booleanPreferencesKey("unclaimed_claimed")
        val SUPABASE_ACCESS_TOKEN = stringPreferencesKey("supabase_access_token")
        val SUPABASE_REFRESH_TOKEN = stringPreferencesKey("supabase_refresh_token")
    }
}
