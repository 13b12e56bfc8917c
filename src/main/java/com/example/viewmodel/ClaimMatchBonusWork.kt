/*
 * Passes a match bonus's cash, diamond and ticket rewards unchanged to the remote claimDashBonus
 * call.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal class ClaimMatchBonusWork(
    private val cashReward: Double,
    private val diamondReward: Int,
    private val ticketReward: Int
) {
    suspend fun run() {
        SupabaseClient.claimDashBonus(cashReward, diamondReward, ticketReward)
    }
}
