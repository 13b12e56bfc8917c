/*
 * Loads the admin dashboard in one RPC call and parses its JSON into counts, totals, withdrawal
 * entries, an optional update config and inbox notices. Every missing field falls back to a
 * default, so a sparse response still yields a full AdminDashboardData.
 */
package com.example.data.remote

import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchAdminDashboardIo(): Result<AdminDashboardData> {
    // Fails fast as offline when unconfigured or without a non-blank token, before any network
    // call.
    if (!SupabaseClient.isConfigured() || SupabaseClient.accessToken.isNullOrBlank()) {
        return Result.failure(IllegalStateException("offline"))
    }
    return SupabaseClient.callRpc("admin_get_dashboard", "{}").map { raw ->
        val root = JSONObject(raw)
        val withdrawals = mutableListOf<AdminWithdrawalEntry>()
        // A missing withdrawals array becomes empty, so the loop below simply runs zero times.
        val arr = root.optJSONArray("withdrawals") ?: JSONArray()
        for (i in 0 until arr.length()) {
            // Each element must be a JSON object; getJSONObject throws otherwise.
            val o = arr.getJSONObject(i)
            withdrawals.add(
                AdminWithdrawalEntry(
                    id = o.optLong("id"),
                    userName = o.optString("user_name", "Player"),
                    userEmail = o.optString("user_email", ""),
                    type = o.optString("type", "Cash"),
                    netPkr = o.optDouble("net_pkr", 0.0),
                    provider = o.optString("provider", "Easypaisa"),
                    accountPhone = o.optString("account_phone", ""),
                    accountName = o.optString("account_name", ""),
                    status = o.optString("status", "Waiting"),
                    createdAt = o.optString("created_at", ""),
                ),
            )
        }
        val updateConfig = root.optJSONObject("update_config")
        // The config counts as present only when it carries min_version; otherwise updateConfig is
        // null.
        val remoteConfig = if (updateConfig != null && updateConfig.has("min_version")) {
            RemoteUpdateConfig(
                minVersionCode = updateConfig.optInt("min_version", 1),
                apkUrl = updateConfig.optString("apk_url", ""),
                messageEn = updateConfig.optString("msg_en", ""),
                messageRomanUrdu = updateConfig.optString("msg_ur", ""),
            )
        } else {
            null
        }
        val mailsArr = root.optJSONArray("mails") ?: JSONArray()
        val remoteMails = mutableListOf<RemoteInboxNotice>()
        for (i in 0 until mailsArr.length()) {
            val row = mailsArr.getJSONObject(i)
            // Rows lacking a payload object are skipped rather than added with empty fields.
            val pl = row.optJSONObject("payload") ?: continue
            remoteMails.add(
                RemoteInboxNotice(
                    // Database ids are shifted by 1000 into the UI id range
                    id = row.optInt("id") + 1000,
                    title = pl.optString("title", ""),
                    sender = pl.optString("sender", "Arrow Dash Team"),
                    preview = pl.optString("preview", ""),
                    body = pl.optString("body", ""),
                    timestamp = pl.optString("date", ""),
                ),
            )
        }
        // Counts default to 0 and PKR totals to 0.0 when absent.
        AdminDashboardData(
            totalUsers = root.optInt("total_users", 0),
            pendingCount = root.optInt("pending_count", 0),
            paidCount = root.optInt("paid_count", 0),
            pendingPkr = root.optDouble("pending_pkr", 0.0),
            paidPkr = root.optDouble("paid_pkr", 0.0),
            withdrawals = withdrawals,
            updateConfig = remoteConfig,
            mails = remoteMails,
        )
    }
}
