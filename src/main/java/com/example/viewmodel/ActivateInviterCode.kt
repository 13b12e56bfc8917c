/*
 * Passes an already trimmed inviter code straight to the remote client.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient

internal suspend fun activateInviterCode(trimmed: String) {
    SupabaseClient.applyInviterCode(trimmed)
}
