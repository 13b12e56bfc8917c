/*
 * Copies an access and a refresh token into preferences, removing either key when its value is
 * null or blank.
 */
package com.example.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSessionTokens(prefs: MutablePreferences, access: String?, refresh: String?) {
    // Blank input removes the key, so no stale token is left behind.
    if (!access.isNullOrBlank()) {
        prefs[ArrowDashViewModel.Keys.SUPABASE_ACCESS_TOKEN] = access
    } else {
        prefs.remove(ArrowDashViewModel.Keys.SUPABASE_ACCESS_TOKEN)
    }
    if (!refresh.isNullOrBlank()) {
        prefs[ArrowDashViewModel.Keys.SUPABASE_REFRESH_TOKEN] = refresh
    } else {
        prefs.remove(ArrowDashViewModel.Keys.SUPABASE_REFRESH_TOKEN)
    }
}
