package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal class ArrowDashViewModelClaimMatchBonus2(
    private val cashReward: Double,
    private val diamondReward: Int,
    private val ticketReward: Int
) {
    suspend fun run() {
        SupabaseClient.claimDashBonus(cashReward, diamondReward, ticketReward)
    }
}
