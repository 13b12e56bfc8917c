/*
 * Publishes a new inbox mail through the admin RPC and returns the created mail's id in UI form.
 */
package com.example.data.remote

import org.json.JSONObject

suspend fun adminPublishInboxMailIo(title: String, sender: String, body: String): Result<Int> {
    if (!SupabaseClient.isConfigured() || SupabaseClient.accessToken.isNullOrBlank()) {
        return Result.failure(IllegalStateException("offline"))
    }
    val payload = JSONObject().apply {
        put("p_title", title)
        put("p_sender", sender)
        put("p_body", body)
    }.toString()
    // Returned database id is shifted by 1000 into the UI id range
    return SupabaseClient.callRpc("admin_publish_inbox_mail", payload).map { raw ->
        JSONObject(raw).optInt("id", 1) + 1000
    }
}
