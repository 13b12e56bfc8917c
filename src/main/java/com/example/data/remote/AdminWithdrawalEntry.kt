/*
 * One withdrawal row for admin listing, combining the user's name and email, payout provider and
 * account, net PKR amount and status.
 */
package com.example.data.remote

data class AdminWithdrawalEntry(
    val id: Long,
    val userName: String,
    val userEmail: String,
    val type: String,
    val netPkr: Double,
    val provider: String,
    val accountPhone: String,
    val accountName: String,
    val status: String,
    val createdAt: String
)
