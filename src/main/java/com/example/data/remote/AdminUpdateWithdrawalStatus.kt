/*
 * Asks the admin RPC to set a withdrawal's status, passing the status string through unchanged.
 */
package com.example.data.remote

import org.json.JSONObject

suspend fun adminUpdateWithdrawalStatusIo(withdrawalId: Long, newStatus: String): Result<Unit> {
    if (!SupabaseClient.isConfigured() || SupabaseClient.accessToken.isNullOrBlank()) {
        return Result.failure(IllegalStateException("offline"))
    }
    val payload = JSONObject().apply {
        put("p_withdrawal_id", withdrawalId)
        put("p_status", newStatus)
    }.toString()
    // The empty map discards the response, keeping only success or failure.
    return SupabaseClient.callRpc("admin_update_withdrawal_status", payload).map { }
}
