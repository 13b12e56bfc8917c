/*
 * Keeps the game's UI state in one MutableStateFlow and persists it through a DataStore of
 * preferences. Nested data (withdrawal records, referrals, mail items and the forced-update
 * config) is converted to and from JSON strings so it can be stored as plain text values. A user
 * snapshot bundles the key account fields and both lists into one JSON object, and
 * restoreFromSnapshot rebuilds state from it. Remote profile data is merged into the flow first,
 * and saveState then writes whatever value the flow holds.
 */
package com.example.viewmodel

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.RemotePlayerProfile
import com.example.data.remote.RemoteUpdateConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ArrowDashViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Obtained once per ViewModel from a shared holder using the application context, so every
     * write in this class goes to the same preferences store.
     */
    private val ds: DataStore<Preferences> =
        com.example.data.local.ArrowDashDataStore.getInstance(getApplication())

    /**
     * The single in-memory state. applyRemoteProfile changes it through update, and saveState
     * reads its current value.
     */
    private val _uiState = MutableStateFlow(ArrowDashUiState())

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
        val hearts = (elapsed / 720000L).toInt()
        val newEnergy = (state.energy + hearts).coerceAtMost(10)
        // The anchor moves forward by whole periods only, so the partial period keeps counting. In
        // the example, energy 7 becomes 9 and the anchor becomes 2,440,000.
        val newAnchor = when {
            newEnergy >= 10 -> 0L
            else -> anchor + hearts * 720000L
        }
        // Seconds left in the current period. In the example, (720000 − 360000) / 1000 = 360. The
        // result is clamped to 0..720.
        val nextSec = when {
            newEnergy >= 10 -> 0
            else -> (
                (720000L - (nowMs - newAnchor)) / 1000L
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
    private fun onTokensRefreshed(access: String, refresh: String) {
        viewModelScope.launch {
            persistTokens(access, refresh)
        }
    }

    private fun saveState() {
        // The state is read before launching, so the write stores the state as it was at call
        // time, not a later value.
        val s = _uiState.value
        viewModelScope.launch {
            // DataStore's edit applies all changes made by saveStatePrefs as one transaction.
            ds.edit { saveStatePrefs(s, it) }
        }
    }

    private fun encodeReferralsJson(list: List<ReferralMember>): String {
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
    private fun encodeUserSnapshot(s: ArrowDashUiState): String {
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

    private fun encodeRecordsJson(list: List<WithdrawalRecord>): String {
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

    private fun encodeMailsJson(list: List<MailItem>): String {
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
    private fun encodeForceUpdateJson(cfg: RemoteUpdateConfig?): String =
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

}
