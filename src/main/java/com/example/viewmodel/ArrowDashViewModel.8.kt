/*
 * Keeps all screen state in one MutableStateFlow, changes it only through copy-based updates, and
 * calls saveState after each change that should persist. A diamond withdrawal is written locally
 * first, with the balance cleared, and is then sent to Supabase in a coroutine that replaces the
 * record's timestamp id with the server id. Mail reads and clears keep string id sets next to the
 * mail list, and task progress is rebuilt from counters on every getTasks call. The admin console
 * loads server data, or rebuilds a dashboard from local records when the fetch fails, and applies
 * status changes locally whatever the network result.
 */
package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.AdminDashboardData
import com.example.data.remote.AdminWithdrawalEntry
import com.example.data.remote.RemoteInboxNotice
import com.example.data.remote.RemoteUpdateConfig
import com.example.data.remote.SupabaseClient
import com.example.ui.theme.isUrduLanguage
import com.example.ui.theme.stringsFor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

class ArrowDashViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The one source of state: methods read a snapshot from value and write through update with
     * copy, so each write replaces the whole ArrowDashUiState.
     */
    private val _uiState = MutableStateFlow(ArrowDashUiState())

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
            refId = refId,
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
            val pushRes = SupabaseClient.submitWithdrawalRequest(
                refId = refId,
                userName = s.userName,
                userEmail = s.userEmail,
                type = "Diamond",
                amountPkr = pkrGained.toDoubleOrNull() ?: 0.0,
                paymentMethod = "${s.walletProvider} • ${s.phoneNumber} ($feePct% Fee)"
            )
            if (pushRes.isSuccess) {
                val onlineId = pushRes.getOrNull()
                // On failure or a null id, the record keeps its timestamp id and its Waiting
                // status. Nothing is retried here.
                if (onlineId != null) {
                    _uiState.update { state ->
                        state.copy(
                            records = state.records.map { r ->
                                if (r.id == now) r.copy(id = onlineId) else r
                            }
                        )
                    }
                    saveState()
                }
            }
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
                name = t.taskWatchVideo,
                current = s.watchVideoCount,
                target = 5,
                rewardCoins = 238,
                rewardGems = 0,
                rewardCash = "Rs237.5",
                isDoneOps = true,
                isDoneClaimed = c.contains("watch")
            ),
            TaskProgress(
                id = "invite",
                name = t.taskInviteFriend,
                current = s.inviteCount,
                target = 3,
                rewardCoins = 1180,
                rewardGems = 0,
                rewardCash = "Rs1.18k",
                isDoneClaimed = c.contains("invite"),
                featureTarget = "invite"
            ),
            TaskProgress(
                id = "level",
                name = t.taskPassLevel,
                current = s.passLevelCount,
                target = 5,
                rewardCoins = 238,
                rewardGems = 0,
                rewardCash = "Rs237.5",
                isDoneClaimed = c.contains("level"),
                featureTarget = "game"
            ),
            TaskProgress(
                id = "gift",
                name = t.taskOpenGift,
                current = s.openGiftCount,
                target = 10,
                rewardCoins = 238,
                rewardGems = 0,
                rewardCash = "Rs237.5",
                isDoneClaimed = c.contains("gift"),
                featureTarget = "home"
            ),
            TaskProgress(
                id = "energy",
                name = t.taskRefillEnergy,
                current = s.refillEnergyCount,
                target = 3,
                rewardCoins = 238,
                rewardGems = 0,
                rewardCash = "Rs237.5",
                isDoneClaimed = c.contains("energy"),
                featureTarget = "home"
            ),
            TaskProgress(
                id = "item",
                name = t.taskUseItem,
                current = s.useItemCount,
                target = 5,
                rewardCoins = 238,
                rewardGems = 0,
                rewardCash = "Rs237.5",
                isDoneClaimed = c.contains("item"),
                featureTarget = "game"
            ),
            TaskProgress(
                id = "online",
                name = t.taskOnlineTime,
                current = s.onlineSeconds,
                target = 120,
                rewardCoins = 238,
                rewardGems = 0,
                rewardCash = "Rs237.5",
                isDoneClaimed = c.contains("online"),
                featureTarget = "game"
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
        _uiState.update { it.copy(isLoadingAdmin = true) }
        viewModelScope.launch {
            val remoteRes = SupabaseClient.fetchAdminDashboard()
            if (remoteRes.isSuccess) {
                val serverData = remoteRes.getOrNull()
                _uiState.update { state ->
                    state.copy(
                        forceUpdateConfig = serverData?.updateConfig ?: state.forceUpdateConfig,
                        adminDashboard = serverData,
                        isLoadingAdmin = false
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
                        phoneNumber = s.phoneNumber.ifBlank { "--" },
                        accountName = s.accountName.ifBlank { s.userName },
                        status = r.status,
                        date = r.date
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
                    latestVersion = 1,
                    apkDownloadUrl = "https://app-download.example/download",
                    changelog = "A new version of Arrow Dash is ready! Update now to keep playing.",
                    changelogUr = "ایرو ڈیش کا نیا ورژن آ گیا ہے! کھیل جاری رکھنے کے لیے ایپ اپڈیٹ کریں۔"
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
                            fullBody = m.fullBody,
                            timestamp = m.timestamp
                        )
                    }
                )
                _uiState.update { it.copy(adminDashboard = localDashboard, isLoadingAdmin = false) }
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
}
