/*
 * Clears stored credentials, then always runs the sign-out callback.
 */
package com.example.ui.screens

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager

private suspend fun signOutCoroutine(
    credentialManager: CredentialManager,
    onSignOut: () -> Unit
) {
    try {
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
    } catch (_: Exception) {
        // Sign out anyway
    }
    // This runs even when clearing throws, so sign-out never depends on that call.
    onSignOut()
}
