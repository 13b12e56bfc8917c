/*
 * Describes one referred player with their stage, activity flag and diamond reward.
 */
package com.example.viewmodel

data class ReferralMember(
    val id: Int,
    val name: String,
    val code: String,
    val stage: Int,
    val isActive: Boolean,
    val rewardDiamonds: Int
)
