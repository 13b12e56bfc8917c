package com.example.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.SupabaseClient
import com.example.notifications.InboxNotificationHelper
import com.example.ui.theme.isUrduLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

class ArrowDashViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("arrowdash_prefs_v1", Context.MODE_PRIVATE)

    private val _uiState = MutableStateFlow(
        ArrowDashUiState(
            unlockedSkins = prefs.getStringSet("unlocked_skins", setOf("default"))?.toMutableSet() ?: mutableSetOf("default"),
            hasOnboarded = prefs.getBoolean("has_onboarded", false)
        )
    )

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
                        withdrawals = d.withdrawals.map { w ->
                            WithdrawalRecord(
                                id = w.id,
                                "w${w.id}",
                                typeDisplay = w.type,
                                netPayoutDisplay = "Rs ${String.format(Locale.US, "%.2f", w.netPkr)}",
                                maskedAccount = "${w.provider} • ${w.accountPhone}",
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
            SupabaseClient.claimMatchBonus(cashReward, diamondReward, ticketReward)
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
                    inboxMails = merged,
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
                referralCodeApplied = true,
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
            val up = SupabaseClient.applyInviterCodeAndBonus(clean)
            if (up.isSuccess) refreshMyAccountDetails()
        }
    }

    fun showToast(msg: String) {
        _uiState.update { it.copy(toastMessage = msg) }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    /** Deducts one heart for one manual play; returns false if empty. */
    fun consumeOneEnergyOnPlay(): Boolean {
        if (_uiState.value.energy <= 0) return false
        val now = System.currentTimeMillis()
        _uiState.update {
            val newEnergy = (it.energy - 1).coerceAtLeast(0)
            val lastMs = if (it.lastEnergyRegenMs > 0L) it.lastEnergyRegenMs else now
            val elapsedFull = now - lastMs
            val nextPartialSeconds = ((720_000L - elapsedFull) / 1000).toInt().coerceIn(0, 720)
            it.copy(
                energy = newEnergy,
                lastEnergyRegenMs = lastMs,
                regenCountdownSeconds = nextPartialSeconds
            )
        }
        saveState()
        return true
    }
}
