/*
 * Deletes an inbox mail via the admin RPC, reporting only success or failure.
 */
package com.example.data.remote

import org.json.JSONObject

suspend fun adminDeleteInboxMailIo(mailUiId: Int): Result<Unit> {
    if (!SupabaseClient.isConfigured() || SupabaseClient.accessToken.isNullOrBlank()) {
        return Result.failure(IllegalStateException("offline"))
    }
    // UI mail ids are offset by 1000 from the database ids
    val dbId = (mailUiId - 1000).coerceAtLeast(1)
    return SupabaseClient.callRpc(
        "admin_delete_inbox_mail",
        JSONObject().put("p_mail_id", dbId).toString(),
    ).map { }
}
