package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal class ArrowDashViewModelClaimTaskReward2(private val task: TaskProgress) {
    suspend fun run() {
        SupabaseClient.claimMissionReward(task.rewardDiamonds)
    }
}
