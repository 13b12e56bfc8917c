/*
 * Describes one withdrawal tier, pairing a green amount with its ticket cost.
 */
package com.example.viewmodel

data class TicketWithdrawTier(
    val id: Int,
    val label: String,
    val greenAmount: Double,
    val ticketCost: Int
)
