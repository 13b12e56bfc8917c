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
package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ui.theme.isUrduLanguage
import com.example.ui.theme.normalizeLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ArrowDashViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Single holder of the state: public methods read its value for their checks and write only
     * through update, each write followed by saveState.
     */
    private val _uiState = MutableStateFlow(ArrowDashUiState())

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
            recordAdWatchedBlock()
        }
    }

    /**
     * Builds "ad", then the timestamp in hex padded or cut to 12 characters, then up to 6 hex
     * characters of the email's hash. Example: timestamp 1000000 is f4240 in hex, padded to
     * 0000000f4240.
     */
    private fun generateRefId(timestamp: Long): String {
        val raw = timestamp.toString(16)
        val suffix = raw.padStart(12, '0').takeLast(12)
        val userPart = Math.abs(_uiState.value.userEmail.hashCode()).toString(16)
        return "ad$suffix${userPart.take(6)}"
    }

    /**
     * Creates a new formatter on each call and formats in the device's default time zone, giving
     * day/month/year with 24-hour time.
     */
    private fun formatTimestamp(timestamp: Long): String {
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
        return sdf.format(Date(timestamp))
    }

    // ─── Multi-Provider Withdrawal Engine & Validations ───

    private fun feePercentFor(provider: String): Double =
        if (provider.equals("JazzCash", ignoreCase = true)) 5.5 else 3.0

    /**
     * Uses the same 11-digit, 03-prefix rule as saveWithdrawalMethod plus a non-blank name. Both
     * withdrawal paths check this first.
     */
    private fun hasValidAccountBound(state: ArrowDashUiState): Boolean =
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
            requestFullCashWithdrawBlock(state, this@ArrowDashViewModel)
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
            requestTicketTierWithdrawBlock(state, tier, this@ArrowDashViewModel)
        }
    }
}
