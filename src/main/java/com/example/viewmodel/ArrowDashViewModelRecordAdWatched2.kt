package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal class ArrowDashViewModelRecordAdWatched2() {
    suspend fun run() {
        SupabaseClient.recordAdView()
    }
}
