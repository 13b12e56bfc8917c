/*
 * Records one ad view through the remote client; it takes no input.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal class RecordAdWatchedWork {
    suspend fun run() {
        SupabaseClient.recordAdView()
    }
}
