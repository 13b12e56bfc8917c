/*
 * Exchanges a Google ID token for session tokens at the auth token endpoint, stores them on the
 * client and tells the listener, then ensures a player profile exists. The HTTP call runs
 * synchronously through execute, and any exception on the way becomes a failed Result.
 */
package com.example.data.remote

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun SupabaseClient.signInWithGoogleIdToken(displayName: String, idToken: String): Result<RemotePlayerProfile> {
    if (!isConfigured()) return Result.failure(IllegalStateException("offline"))
    return try {
        val body = JSONObject().apply {
            put("provider", "google")
            put("id_token", idToken)
        }.toString()
        val req = Request.Builder()
            .url("$baseUrl/auth/v1/token?grant_type=id_token")
            .addHeader("apikey", anonKey)
            .addHeader("Content-Type", "application/json")
            .post(body.toRequestBody(jsonMedia))
            .build()
        val res = http.newCall(req).execute()
        res.use { r ->
            val text = r.body?.string().orEmpty()
            // error throws an IllegalStateException carrying the status code, which the catch
            // below turns into a failure.
            if (!r.isSuccessful) error("Auth failed (${r.code})")
            val obj = JSONObject(text)
            // Absent or blank tokens are stored as null, and the listener is called either way.
            accessToken = obj.optString("access_token").ifBlank { null }
            refreshToken = obj.optString("refresh_token").ifBlank { null }
            onTokensUpdated?.invoke(accessToken, refreshToken)
        }
        // Runs only after the tokens are stored, and its Result is returned as is.
        ensureProfile(displayName)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
