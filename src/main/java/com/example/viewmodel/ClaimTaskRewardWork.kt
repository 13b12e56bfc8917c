/*
 * Claims a mission reward remotely, sending only the task's rewardDiamonds value.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal class ClaimTaskRewardWork(private val task: TaskProgress) {
    suspend fun run() {
        SupabaseClient.claimMissionReward(task.rewardDiamonds)
    }
}
