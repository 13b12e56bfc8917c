/*
 * Submits a Ticket withdrawal for the chosen tier, sending that tier's ticket cost along with the
 * state's wallet details.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient

suspend fun ticketTierWithdrawWork(
    model: ArrowDashViewModel,
    s: ArrowDashUiState,
    tier: TicketWithdrawTier
) {
    val result = SupabaseClient.submitWithdrawal(
        "Ticket", s.walletProvider, s.phoneNumber, s.accountName,
        ticketCost = tier.ticketCost
    )
    // A failed result leaves account details unrefreshed.
    if (result.isSuccess) model.refreshMyAccountDetails()
}
