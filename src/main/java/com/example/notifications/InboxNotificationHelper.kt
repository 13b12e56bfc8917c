/*
 * Posts inbox notifications and manages the topic subscription. showInboxNotification first
 * ensures the channel exists and returns silently on Android 13+ without the POST_NOTIFICATIONS
 * grant. Otherwise it posts a notification whose tap opens MainActivity carrying the mail id.
 */
package com.example.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import com.google.firebase.Firebase
import com.google.firebase.messaging.messaging

object InboxNotificationHelper {

    const val CHANNEL_ID = "arrow_dash_inbox"
    /**
     * This is the intent extra key that carries the tapped notification's mail id into
     * MainActivity.
     */
    const val EXTRA_OPEN_MAIL_ID = "open_mail_id"
    const val TOPIC_ALL_USERS = "all_users"

    fun ensureChannel(context: Context) {
        // Channels exist only from Android 8; older versions take importance from the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Inbox Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for new Arrow Dash inbox emails and rewards"
            }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel with an existing id does not duplicate it, so this can run before
            // every notification.
            nm.createNotificationChannel(channel)
        }
    }

    fun subscribeToAllUsersTopic() {
        try {
            // Failures of the returned task are only logged, and exceptions thrown while obtaining
            // the messaging instance are caught below.
            Firebase.messaging.subscribeToTopic(TOPIC_ALL_USERS)
                .addOnFailureListener { e -> Log.w("FCM", "Topic subscription pending: ${e.message}") }
        } catch (e: Exception) {
            Log.w("FCM", "Messaging unavailable: ${e.message}")
        }
    }

    fun showInboxNotification(context: Context, mailId: Int, title: String, body: String) {
        ensureChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        val openIntent = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top receives the intent
            // instead of a new instance being created.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_MAIL_ID, mailId)
        }

        // Using mailId as the request code keeps one PendingIntent per mail, and UPDATE_CURRENT
        // refreshes the extras of an existing one.
        val pending = PendingIntent.getActivity(
            context,
            mailId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        try {
            // Using mailId as the notification id means a repeat of the same mail replaces its
            // earlier notification.
            NotificationManagerCompat.from(context).notify(mailId, notification)
        } catch (e: SecurityException) {
            Log.w("Notify", "Notification permission missing: ${e.message}")
        }
    }
}
