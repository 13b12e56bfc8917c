/*
 * Screens the app switches between through the current-screen state.
 */
package com.example.ui

enum class Screen {
    Splash,
    SignIn,
    Home,
    GamePlay,
    Invite,
    Task,
    Shop,
    Mail,
    Setting,
    MoneyWithdraw,
    DiamondWithdraw,
    AdMobGuide,
    AdminPanel
}
