/*
 * Pairs a user's withdrawal entries with their referral entries so both lists travel together.
 */
package com.example.data.remote

data class RemoteAccountDetails(
    val withdrawals: List<RemoteWithdrawalEntry>,
    val referrals: List<RemoteReferralEntry>
)
