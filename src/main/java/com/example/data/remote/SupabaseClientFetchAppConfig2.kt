/*
 * Loads up to 25 of the newest app_config rows over the REST endpoint and splits them into at most
 * one update config and a list of inbox notices. It sends a GET request, runs it synchronously,
 * checks the status, then walks the JSON array once and dispatches on each row's kind. Rows of any
 * other kind are ignored. Any exception, including a body that is not a JSON array, becomes a
 * failure result.
 */
package com.example.data.remote

import okhttp3.Request

/**
 * Fetch the remote app_config. Two kinds of rows:
 *   kind = "update" → the first update config found (`payload = {min_version, apk_url, msg_en, msg_ur}`)
 *   kind = "mail"   → inbox notice (`payload = {title, sender, preview, body, date}`)
 *
 * Returns Result.failure when offline, when the request fails or when the response can't be parsed.
 */
private suspend fun fetchAppConfig(): Result<Pair<RemoteUpdateConfig?, List<RemoteInboxNotice>>> {
    if (!SupabaseClient.isConfigured()) return Result.failure(IllegalStateException("offline"))
    return try {
        // The bearer token is the session access token when one is held, and the anon key
        // otherwise.
        val req = Request.Builder()
            .url("${SupabaseClient.baseUrl}/rest/v1/app_config?select=id,kind,payload,created_at&order=id.desc&limit=25")
            .addHeader("apikey", SupabaseClient.anonKey)
            .addHeader("Authorization", "Bearer ${SupabaseClient.accessToken ?: SupabaseClient.anonKey}")
            .get()
            .build()
        SupabaseClient.http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // This return leaves the whole function from inside the inline use block, so the
                // response is still closed.
                return Result.failure(IllegalStateException("Config load failed (${resp.code})"))
            }
            val arr = org.json.JSONArray(body)
            var update: RemoteUpdateConfig? = null
            val mails = mutableListOf<RemoteInboxNotice>()
            for (i in 0 until arr.length()) {
                val row = arr.getJSONObject(i)
                val kind = row.optString("kind")
                // Rows whose payload is missing or not a JSON object are skipped before the kind
                // is looked at.
                val payload = row.optJSONObject("payload") ?: continue
                // Rows arrive ordered by id descending, so the update row kept is the one with the
                // highest id. Each mail row adds 1000 to its id; when the id is absent, its
                // position plus 100 is used instead, e.g. the row at index 2 gets 1102.
                when (kind) {
                    "update" -> if (update == null) {
                        update = RemoteUpdateConfig(
                            minVersion = payload.optInt("min_version", 1),
                            apkUrl     = payload.optString("apk_url", ""),
                            msgEn      = payload.optString("msg_en", ""),
                            msgUr      = payload.optString("msg_ur", "")
                        )
                    }
                    "mail" -> mails.add(
                        RemoteInboxNotice(
                            id      = row.optInt("id", i + 100) + 1000,  // remote notice ids are offset by 1000
                            title   = payload.optString("title", "Notice"),
                            sender  = payload.optString("sender", "Arrow Dash Team"),
                            preview = payload.optString("preview", ""),
                            body    = payload.optString("body", ""),
                            date    = payload.optString("date", "")
                        )
                    )
                }
            }
            // The update is null when no usable update row came back. The mails keep the
            // descending id order.
            Result.success(update to mails)
        }
    } catch (e: Exception) { Result.failure(e) }
}
