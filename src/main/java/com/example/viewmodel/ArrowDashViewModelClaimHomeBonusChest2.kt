package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal class ArrowDashViewModelClaimHomeBonusChest2() {
    suspend fun run() {
        SupabaseClient.claimDailyChest()
    }
}
