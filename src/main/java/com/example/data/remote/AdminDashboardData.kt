/*
 * Snapshot for an admin dashboard: user and withdrawal counts, pending and paid PKR totals,
 * withdrawal rows, mails and a nullable update config.
 */
package com.example.data.remote

data class AdminDashboardData(
    val totalUsers: Int,
    val pendingCount: Int,
    val paidCount: Int,
    val pendingPkr: Double,
    val paidPkr: Double,
    val withdrawals: List<AdminWithdrawalEntry>,
    val updateConfig: RemoteUpdateConfig?,
    val mails: List<RemoteInboxNotice>
)
