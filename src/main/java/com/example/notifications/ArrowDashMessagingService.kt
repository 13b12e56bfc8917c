/*
 * Turns each push message into an inbox notification, and re-subscribes to the all-users topic
 * whenever the messaging token is refreshed.
 */
package com.example.notifications

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM push messages for new inbox mails.
 * Payload keys (optional): title, body, mail_id
 */
class ArrowDashMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM", "Refreshed FCM token")
        InboxNotificationHelper.subscribeToAllUsersTopic()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // Without a numeric mail_id, the clock supplies an id in 1000..100999; for example, a time
        // ending in 12345 gives 13345.
        val mailIdParam = data["mail_id"]?.toIntOrNull()
            ?: (System.currentTimeMillis() % 100000L).toInt().plus(1000)

        // The data payload wins over the notification block, and a fixed text is the last resort.
        val title = data["title"]
            ?: message.notification?.title
            ?: "New Inbox Message"
        val body = data["body"]
            ?: message.notification?.body
            ?: "Tap to open your Arrow Dash Inbox!"

        InboxNotificationHelper.showInboxNotification(applicationContext, mailIdParam, title, body)
    }
}
