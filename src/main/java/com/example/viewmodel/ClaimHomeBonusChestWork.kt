/*
 * Asks the remote client to claim the daily chest; it takes no input.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal class ClaimHomeBonusChestWork {
    suspend fun run() {
        SupabaseClient.claimDailyChest()
    }
}
