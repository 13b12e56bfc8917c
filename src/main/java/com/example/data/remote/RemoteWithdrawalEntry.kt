/*
 * Immutable withdrawal record: the amount is a Double, while status and creation time stay plain
 * strings.
 */
package com.example.data.remote

data class RemoteWithdrawalEntry(
    val id: Long,
    val type: String,
    val netPkr: Double,
    val provider: String,
    val accountPhone: String,
    val status: String,
    val createdAt: String
)
