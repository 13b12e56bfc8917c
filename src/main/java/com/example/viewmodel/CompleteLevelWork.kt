/*
 * Reports a finished stage remotely with a bonus flag that is true only when bonusMultiplier
 * exceeds 1 (2 gives true, 1 false), then refreshes club rankings.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal class CompleteLevelWork(
    private val baseCash: Double,
    private val bonusMultiplier: Int,
    private val viewModel: ArrowDashViewModel
) {
    suspend fun run() {
        SupabaseClient.completeStage(baseCash, bonusMultiplier, bonusMultiplier > 1)
        // Refresh club rankings after the stage is reported
        viewModel.refreshClubLeaderboard()
    }
}
