/*
 * Switches the shared current-screen state to Home, triggering recomposition to that screen.
 */
package com.example.ui

import androidx.compose.runtime.MutableState

suspend fun navigateToHome(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Home
}
