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
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.RemoteUpdateConfig
import com.example.ui.theme.isUrduLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ArrowDashViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * The single source of UI state; every admin method reads value once at the start, so the
     * admin check and the language choice come from the same snapshot.
     */
    private val _uiState = MutableStateFlow(ArrowDashUiState())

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
            RemoteRepository().updateConfig(cfg)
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
                adminViewModel.adminSendInboxNoticeBlock(
                    mailTitle,
                    mailSender,
                    mailBody,
                    this@ArrowDashViewModel,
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
            adminViewModel.adminDeleteInboxNoticeBlock(mailId, this@ArrowDashViewModel, isUrdu)
        }
    }

    // ── DATASTORE KEYS ───────────────────────────────────────────────────────────
    private object Keys {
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
