/*
 * Publishes an admin inbox mail, prepends it to local mails, saves state, posts a device
 * notification, reloads the dashboard and shows a toast. A failed publish throws, so no local copy
 * is built and the caller shows its failure toast.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient
import com.example.notifications.InboxNotificationHelper
import kotlinx.coroutines.flow.update

internal suspend fun ArrowDashViewModel.adminSendInboxNotice(
    cleanTitle: String,
    cleanSender: String,
    cleanBody: String,
    ur: Boolean
) {
    val publishResult = SupabaseClient.adminPublishInboxMail(
        title = cleanTitle,
        sender = cleanSender,
        body = cleanBody
    )
    val serverMailId = publishResult.getOrThrow()
    // The preview turns newlines into spaces and keeps at most 65 characters.
    val bodyPreview = cleanBody.replace("\n", " ").take(65)
    // Spaces in the formatted time become line breaks.
    val currentTime = formatTimestamp(System.currentTimeMillis()).replace(" ", "\n")
    val newInboxMail = MailItem(
        id = serverMailId,
        title = cleanTitle,
        sender = cleanSender,
        preview = bodyPreview,
        fullBody = cleanBody,
        timestamp = currentTime,
        isRead = false
    )
    _uiState.update { current ->
        current.copy(
            mails = listOf(newInboxMail) + current.mails,
            lastNotifiedMailId = maxOf(current.lastNotifiedMailId, serverMailId)
        )
    }
    saveState()
    InboxNotificationHelper.showInboxNotification(
        context = getApplication(),
        mailId = serverMailId,
        title = cleanTitle,
        body = bodyPreview
    )
    loadAdminDashboard()
    showToast(
        if (ur) "ان باکس پیغام اور نوٹیفکیشن بھیج دیا گیا!"
        else "Inbox notice published & notification sent!"
    )
}
