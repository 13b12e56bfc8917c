/*
 * Exchanges the stored refresh token for new tokens at the auth token endpoint, saves them on
 * SupabaseClient and then notifies the onTokensUpdated listener. It returns true only when a
 * non-blank access token comes back. A non-2xx status, a blank token or any exception gives false
 * and leaves the stored tokens as they were.
 */
package com.example.data.remote

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// ── Internal refresh-token exchange ─────────────────────────────────────────
private suspend fun refreshSession(): Boolean {
    val rt = SupabaseClient.refreshToken
    // With no refresh token stored, nothing is sent and the result is false.
    if (!SupabaseClient.isConfigured() || rt.isNullOrBlank()) return false
    return try {
        val json = JSONObject().apply { put("refresh_token", rt) }
        val req = Request.Builder()
            .url("${SupabaseClient.baseUrl}/auth/v1/token?grant_type=refresh_token")
            .addHeader("apikey", SupabaseClient.anonKey)
            .addHeader("Content-Type", "application/json")
            .post(json.toString().toRequestBody(SupabaseClient.jsonMedia))
            .build()
        SupabaseClient.http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@use false
            val o = JSONObject(r.body?.string().orEmpty())
            val tk = o.optString("access_token")
            if (tk.isBlank()) return@use false
            SupabaseClient.accessToken = tk
            // keep the old refresh token when the response carries none
            o.optString("refresh_token").takeIf { it.isNotBlank() }?.let { SupabaseClient.refreshToken = it }
            // The listener runs only after both tokens are stored, so it receives the new access
            // token along with the current refresh token.
            SupabaseClient.onTokensUpdated?.invoke(SupabaseClient.accessToken, SupabaseClient.refreshToken)
            true
        }
    } catch (_: Exception) { false }
}
