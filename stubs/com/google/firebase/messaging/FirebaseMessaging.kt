/*
 * Stand-in for Firebase Cloud Messaging (not rebuilt): topic subscriptions are kept in memory and
 * complete at once; a message reaches the app by handing a RemoteMessage to its
 * FirebaseMessagingService, as the start and the tests do.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase

class FirebaseMessaging internal constructor() {
    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Task()
    }

    companion object {
        internal val instance = FirebaseMessaging()
    }
}

val Firebase.messaging: FirebaseMessaging get() = FirebaseMessaging.instance

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
