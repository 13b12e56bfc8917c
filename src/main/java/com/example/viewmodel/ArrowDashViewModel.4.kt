package com.example.viewmodel

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.SupabaseClient
import com.example.ui.theme.isUrduLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

// This file shows part of the class ArrowDashViewModel. This part holds the Google sign-in flow,
// the sign-out launch and the club leaderboard refresh. It uses these members declared elsewhere:
//   fun saveState()
//   fun restoreFromSnapshot(base: ArrowDashUiState, raw: String): ArrowDashUiState
//   private fun applyRemoteProfile(p: RemotePlayerProfile)
//   fun refreshAppConfigAndNotify()
//   fun showToast(msg: String)
class ArrowDashViewModel(application: Application) : AndroidViewModel(application) {

    private val ds: DataStore<Preferences> = application.arrowDashDataStore

    private val _uiState = MutableStateFlow(ArrowDashUiState())

    private suspend fun signOutStep(
        previous: ArrowDashUiState,
        self: ArrowDashViewModel,
    ) {
        var mergedSnap: String? = self
            .ds
            .data
            .first()[snapshotKeyFor(previous.userEmail)]
        if (mergedSnap.isNullOrBlank()) {
            mergedSnap = previous.toSnapshotJson()
        }

        self
            .ds
            .edit { prefs ->
                prefs[isLoggedInKey] = false
                prefs.remove(activeProfileEmailKey)
                prefs[userNameKey] = ""
                prefs.remove(userEmailKey)
                prefs.remove(userPhoneKey)
                prefs.remove(userPasswordKey)
                prefs.remove(referralCodeKey)
                prefs.remove(inviterCodeKey)
                prefs.remove(sponsorCodeKey)
                prefs[isUnlockedKey] = false
                prefs[isPremiumKey] = false
                prefs[referralsUnlockedKey] = false
                prefs.remove(activatedPlanNameKey)
                prefs.remove(userImageKey)
                prefs[isMusicPlayingKey] = false
                prefs[currentScreenKey] = "setup"
            }

        self._uiState.update {
            restoreFromSnapshot(
                ArrowDashUiState(
                    currentScreen = "setup",
                    isLoggedIn = false,
                    language = previous.language,
                    context = previous.context,
                    themeMode = previous.themeMode,
                    customColors = previous.customColors,
                ),
                mergedSnap,
            )
                }
        self.saveState()
        self.refreshAppConfigAndNotify()
    }

    fun signInWithGoogleAccount(
        displayName: String,
        email: String,
        googleIdToken: String? = null,
    ) {
        val cleanName = displayName.trim().ifEmpty { "Arrow Player" }
        val cleanEmail = email.trim().ifEmpty { "player@gmail.com" }
        val generatedCode = "AD" + cleanName.uppercase().filter { it.isLetter() }.take(2).padEnd(2, 'X') + (Math.abs(cleanEmail.hashCode()) % 900 + 100)
        val isUrdu = isUrduLanguage(_uiState.value.language)

        viewModelScope.launch {
            val prefs = ds.data.first()
            val savedSnap = prefs[snapshotKeyFor(cleanEmail)]

            _uiState.update { current ->
                val differentProfile = current.userEmail.isNotBlank() &&
                    !current.userEmail.equals(cleanEmail, ignoreCase = true)
                val reset = current
                    .copy(
                        isLoggedIn = true,
                        userName = cleanName,
                        userEmail = cleanEmail,
                        referralCode = generatedCode,
                        userImage = null,
                    )
                // A new or different account picks up its saved snapshot; the same account keeps its state.
                if (differentProfile || current.userEmail.isBlank()) {
                    restoreFromSnapshot(reset, savedSnap)
                } else {
                    reset
                }
            }
            saveState()
            showToast(
                if (isUrdu) "خوش آمدید $cleanName! اکاؤنٹ سائن ان ہو گیا۔"
                else "Welcome $cleanName! Account signed in."
            )

            // Attach to verified Cloud profile if Google ID token is provided
            if (!googleIdToken.isNullOrBlank()) {
                SupabaseClient.signInWithGoogleIdToken(googleIdToken, cleanName).onSuccess { p ->
                    applyRemoteProfile(p)
                    // Load the user's withdrawals and referrals from Supabase
                    SupabaseClient.fetchMyAccountDetails().onSuccess { fresh ->
                        _uiState.update { current ->
                            current.copy(
                                withdrawals = fresh.withdrawals.map { w ->
                                    WithdrawalRecord(
                                        w.id,
                                        "w${w.id}",
                                        w.type,
                                        "Rs %.2f".format(Locale.US, w.netPkr),
                                        w.provider + " • " + w.accountPhone,
                                        w.status,
                                        w.createdAt.take(19).replace("T", " "),
                                    )
                                },
                                referrals = fresh.referrals.map { r ->
                                    ReferralMember(
                                        id = r.id,
                                        name = r.name,
                                        code = r.code,
                                        stage = r.stage,
                                        active = r.isActive,
                                        rewardDiamonds = r.rewardDiamonds
                                    )
                                }
                            )
                        }
                        saveState()
                    }
                }
            }

            refreshAppConfigAndNotify()
            refreshClubLeaderboard()
        }
    }

    fun refreshClubLeaderboard() {
        viewModelScope.launch {
            SupabaseClient.fetchClubLeaderboard().onSuccess { entries ->
                if (entries.isNotEmpty()) {
                    _uiState.update { 
                        it.copy(
                            clubLeaderboard = entries
                        ) 
                    }
                }
            }
        }
    }

    fun signOut() {
        val previous = _uiState.value
        viewModelScope.launch {
            signOutStep(previous, this@ArrowDashViewModel)
        }
    }

}
