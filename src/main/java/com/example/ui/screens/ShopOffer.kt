/*
 * Holds one shop offer: its title, reward text, cash reward, ticket cost and badge styling;
 * isOnceOffer defaults to false.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

data class ShopOffer(
    val id: Int,
    val title: String,
    val rewardDisplay: String,
    val cashReward: Double,
    val ticketCost: Int,
    val badgeText: String,
    val badgeColor: Color,
    val isOnceOffer: Boolean = false
)
