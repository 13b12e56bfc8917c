/*
 * Hosts the Compose UI and turns incoming intents into two observable values: a mail id to open
 * and a referral code from a deep link. Both onCreate and onNewIntent pass the intent to
 * handleIncomingIntent, which writes these state objects. ArrowDashApp reads them inside
 * setContent, so a later intent recomposes it with the new values. The mail id is reset to null
 * through onMailOpened.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.example.notifications.InboxNotificationHelper
import com.example.ui.ArrowDashApp
import com.example.ui.theme.MyApplicationTheme
import java.util.Locale

class MainActivity : ComponentActivity() {

    private val deepLinkReferralState = mutableStateOf<String?>(null)
    private val openMailIdState = mutableStateOf<Int?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Notification channel and topic subscription
        InboxNotificationHelper.ensureChannel(this)
        InboxNotificationHelper.subscribeToAllUsersTopic()

        enableEdgeToEdge()

        // Runs before setContent so the first composition already sees values from the launch
        // intent.
        handleIncomingIntent(intent)

        setContent {
            MyApplicationTheme {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    ArrowDashApp(
                        incomingReferralCode = deepLinkReferralState.value,
                        incomingMailId = openMailIdState.value,
                        onConsumedIncomingMail = { openMailIdState.value = null }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return

        // A positive int extra wins; 0, negatives and the missing-key default -1 fall through to
        // the string extra, e.g. "42" yields 42 while "abc" leaves the state unchanged.
        val mailId = intent.getIntExtra(InboxNotificationHelper.EXTRA_OPEN_MAIL_ID, -1)
        if (mailId > 0) {
            openMailIdState.value = mailId
        } else {
            val extraStr = intent.extras?.getString("mail_id")
            val intId = extraStr?.toIntOrNull()
            if (intId != null) {
                openMailIdState.value = intId
            }
        }

        val data: Uri? = intent.data
        if (data != null) {
            // Keys are checked in order code, ref, invite; the first one present is used even if
            // blank, and a blank value skips the update.
            val code = data.getQueryParameter("code")
                ?: data.getQueryParameter("ref")
                ?: data.getQueryParameter("invite")
            if (code != null && code.isNotBlank()) {
                // " abc1 " becomes "ABC1"; Locale.ROOT keeps the result independent of the device
                // language.
                val cleaned = code.trim().uppercase(Locale.ROOT)
                deepLinkReferralState.value = cleaned
            }
        }
    }
}
