/*
 * Runs saveSessionTokens inside one DataStore edit on the view model's store.
 */
package com.example.viewmodel

import androidx.datastore.preferences.core.edit

internal suspend fun ArrowDashViewModel.persistSessionTokens(access: String?, refresh: String?) {
    ds.edit { prefs -> saveSessionTokens(prefs, access, refresh) }
}
