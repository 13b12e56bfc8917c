/*
 * Sends a withdrawal request to the submit_withdrawal RPC, each argument under a p_-prefixed key,
 * and keeps only success or failure.
 */
package com.example.data.remote

import org.json.JSONObject

suspend fun SupabaseClient.submitWithdrawal(type: String, provider: String, phone: String, name: String, ticketCost: Int): Result<Unit> {
    if (!isConfigured() || accessToken.isNullOrBlank()) return Result.failure(IllegalStateException("offline"))
    return try {
        val body = JSONObject().apply {
            put("p_type", type)
            put("p_provider", provider)
            put("p_phone", phone)
            put("p_name", name)
            put("p_ticket_cost", ticketCost)
        }.toString()
        // The reply body is discarded; map replaces it with Unit.
        callRpc("submit_withdrawal", body).map { Unit }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
