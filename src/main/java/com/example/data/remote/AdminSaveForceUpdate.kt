/*
 * Sends the minimum version, APK URL and both messages to the admin force-update RPC, returning
 * only success or failure.
 */
package com.example.data.remote

import org.json.JSONObject

suspend fun adminSaveForceUpdateIo(
    minVersion: Int,
    apkUrl: String,
    msgEn: String,
    msgUr: String,
): Result<Unit> {
    // No request is sent unless configured with a non-blank token.
    if (!SupabaseClient.isConfigured() || SupabaseClient.accessToken.isNullOrBlank()) {
        return Result.failure(IllegalStateException("offline"))
    }
    val payload = JSONObject().apply {
        put("p_min_version", minVersion)
        put("p_apk_url", apkUrl)
        put("p_msg_en", msgEn)
        put("p_msg_ur", msgUr)
    }.toString()
    return SupabaseClient.callRpc("admin_save_force_update", payload).map { }
}
