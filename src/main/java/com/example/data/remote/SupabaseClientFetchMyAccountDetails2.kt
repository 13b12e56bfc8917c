/*
 * Fetches the signed-in player's withdrawals and referrals through the get_my_account_details RPC
 * and parses both arrays from the returned object into entry lists. It needs both a configured
 * client and a non-blank access token, and otherwise returns failure without any network call.
 * When either array is missing, its list is empty. Missing fields fall back to the defaults shown.
 */
package com.example.data.remote

import org.json.JSONArray
import org.json.JSONObject

// ── Account details: withdrawals and referrals of the signed-in player ──────

private suspend fun fetchMyAccountDetails(): Result<RemoteAccountDetails> {
    if (!SupabaseClient.isConfigured() || SupabaseClient.accessToken.isNullOrBlank())
        return Result.failure(IllegalStateException("offline"))
    val resp = SupabaseClient.callRpc("get_my_account_details", "{}")
    // A failed RPC is passed through unchanged as a failure.
    return resp.fold(
        onSuccess = { raw ->
            val root = JSONObject(raw)
            val wArr = root.optJSONArray("withdrawals") ?: JSONArray()
            val withdrawals = mutableListOf<RemoteWithdrawalEntry>()
            for (i in 0 until wArr.length()) {
                // getJSONObject throws when an element of the array is not an object.
                val o = wArr.getJSONObject(i)
                withdrawals.add(RemoteWithdrawalEntry(
                    id = o.optLong("id", 0L),
                    type = o.optString("type", "Cash"),
                    netPkr = o.optDouble("net_pkr", 0.0),
                    provider = o.optString("provider", "Easypaisa"),
                    accountPhone = o.optString("account_phone", ""),
                    status = o.optString("status", "Waiting"),
                    createdAt = o.optString("created_at", "")
                ))
            }
            val rArr = root.optJSONArray("referrals") ?: JSONArray()
            val referrals = mutableListOf<RemoteReferralEntry>()
            for (i in 0 until rArr.length()) {
                // A referral without an id gets its 1-based position, so the third entry becomes
                // 3.
                val o = rArr.getJSONObject(i)
                referrals.add(RemoteReferralEntry(
                    id = o.optInt("id", i + 1),
                    name = o.optString("name", "Player"),
                    code = o.optString("code", ""),
                    stage = o.optInt("stage", 1),
                    isActive = o.optBoolean("is_active", false),
                    rewardDiamonds = o.optInt("reward_diamonds", 0)
                ))
            }
            Result.success(RemoteAccountDetails(withdrawals, referrals))
        },
        onFailure = { Result.failure(it) }
    )
}
