/*
 * Removes an inbox mail from local state and the admin dashboard, saves state, then shows a toast
 * in the language chosen by ur. A server mail that the server fails to delete stays, with a toast
 * that says so.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient
import kotlinx.coroutines.flow.update

internal suspend fun ArrowDashViewModel.adminDeleteInboxNotice(mailId: Int, ur: Boolean) {
    // Only ids of 1000 or more are deleted on the server and trigger a dashboard reload; smaller
    // ids are removed only locally.
    if (mailId >= 1000) {
        if (SupabaseClient.adminDeleteInboxMail(mailId).isFailure) {
            showToast(if (ur) "ان باکس پیغام حذف نہیں ہو سکا۔" else "Could not delete inbox message.")
            return
        }
    }
    _uiState.update { current ->
        current.copy(
            clearedMailIds = current.clearedMailIds + mailId.toString(),
            mails = current.mails.filter { it.id != mailId },
            adminDashboard = current.adminDashboard?.copy(
                mails = current.adminDashboard.mails.filter { it.id != mailId }
            )
        )
    }
    saveState()
    if (mailId >= 1000) {
        loadAdminDashboard()
    }
    showToast(
        if (ur) "ان باکس پیغام حذف کر دیا گیا!"
        else "Inbox message deleted!"
    )
}
