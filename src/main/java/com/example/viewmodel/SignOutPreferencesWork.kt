/*
 * Saves the current user's full snapshot under their email-derived key during sign-out.
 */
package com.example.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

fun signOutPreferences(
    prefs: MutablePreferences,
    current: ArrowDashUiState,
    model: ArrowDashViewModel
) {
    prefs[snapshotKeyFor(current.userEmail)] = model.encodeUserSnapshot(current)
}
