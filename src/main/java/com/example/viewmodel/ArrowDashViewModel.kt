/*
 * Signing out first saves the signed-in account's progress under a key derived from its e-mail. It
 * then deletes the stored Supabase tokens and clears the in-memory copies on SupabaseClient.
 * Finally it switches the UI state to a guest profile via restoreFromSnapshot and persists it.
 */
package com.example.viewmodel

import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.remote.SupabaseClient

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ArrowDashViewModel : ViewModel() {

    fun signOut() {
        // The state is read before launching, so the saved snapshot reflects the moment signOut
        // was called rather than any later update.
        val current = _uiState.value
        viewModelScope.launch {
            if (current.isSignedIn && current.userEmail.isNotBlank()) {
                // Save the signed-in account's progress under its own snapshot key
                ds.edit { prefs ->
                    prefs[snapshotKeyFor(current.userEmail)] = serializeSnapshot(current)
                }
            }
            ds.edit { prefs ->
                prefs.remove(Keys.SUPABASE_ACCESS_TOKEN)
                prefs.remove(Keys.SUPABASE_REFRESH_TOKEN)
            }
            // Clearing only DataStore would leave the client still holding the live session tokens
            // in memory.
            SupabaseClient.accessToken = null
            SupabaseClient.refreshToken = null
            // Fall back to the guest profile
            _uiState.update { state ->
                restoreFromSnapshot(
                    state.copy(
                        isSignedIn = false,
                        userName = "Arrow Player",
                        userEmail = "",
                        accountCode = "AD0000",
                        avatarUrl = null
                    ),
                    null
                )
            }
            // The guest state is saved last, after the reset.
            saveState()
        }
    }
}
