/*
 * Holds one withdrawal entry; its amount, status and date are plain strings.
 */
package com.example.viewmodel

data class WithdrawalRecord(
    val id: Long,
    val referenceId: String,
    val type: String,
    val amountText: String,
    val account: String,
    val status: String,
    val date: String
)
