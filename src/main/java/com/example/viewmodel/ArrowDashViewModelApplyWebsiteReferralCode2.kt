package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal class ArrowDashViewModelApplyWebsiteReferralCode2(private val cleaned: String) {
    suspend fun run() {
        SupabaseClient.applyInviterCode(cleaned)
    }
}
