/*
 * Forwards the already cleaned inviter code to the remote applyInviterCode call.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal class ApplyWebsiteReferralCodeWork(private val cleaned: String) {
    suspend fun run() {
        SupabaseClient.applyInviterCode(cleaned)
    }
}
