/*
 * Submits a Diamond withdrawal using the wallet details held in UI state, refreshing account
 * details only on success.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient

suspend fun diamondWithdrawWork(
    model: ArrowDashViewModel,
    s: ArrowDashUiState
) {
    val result = SupabaseClient.submitWithdrawal(
        "Diamond", s.walletProvider, s.phoneNumber, s.accountName
    )
    if (result.isSuccess) model.refreshMyAccountDetails()
}
