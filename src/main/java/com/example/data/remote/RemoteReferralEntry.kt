/*
 * Immutable holder for one referral entry; equality and copy cover all six fields.
 */
package com.example.data.remote

data class RemoteReferralEntry(
    val id: Int,
    val name: String,
    val code: String,
    val stage: Int,
    val isActive: Boolean,
    val rewardDiamonds: Int
)
