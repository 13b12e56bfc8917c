/*
 * Submits a Cash withdrawal with the state's wallet provider, phone and account name; account
 * details refresh only after success.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient

suspend fun fullCashWithdrawWork(
    model: ArrowDashViewModel,
    s: ArrowDashUiState
) {
    val result = SupabaseClient.submitWithdrawal(
        "Cash", s.walletProvider, s.phoneNumber, s.accountName
    )
    if (result.isSuccess) model.refreshMyAccountDetails()
}
