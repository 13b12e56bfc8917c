/*
 * Changes one withdrawal's status through the remote admin call, then either reloads the admin
 * dashboard from the server or, when that call reports failure, rewrites the status in the view
 * model's state itself. The fallback edits both the flat records list and the dashboard's
 * withdrawal list, recounts the Waiting and Success tallies from the edited list, calls saveState
 * and shows a toast in Urdu or English depending on isUrdu.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient
import kotlinx.coroutines.flow.update

internal class AdminUpdateWithdrawalStatusWork(
    private val withdrawalId: Long,
    private val newStatus: String,
    private val viewModel: ArrowDashViewModel,
    private val isUrdu: Boolean
) {
    /**
     * Must be called from a coroutine; on success it does not edit local state itself but leaves
     * that to loadAdminDashboard.
     */
    suspend fun run() {
        val remoteUpdate =
                SupabaseClient.adminUpdateWithdrawalStatus(withdrawalId, newStatus)
        if (remoteUpdate.isSuccess) {
            // Reload the dashboard so it reflects the server state
            viewModel.loadAdminDashboard()
            viewModel.showToast(
                    if (isUrdu)
                            "درخواست #$withdrawalId کا اسٹیٹس $newStatus کر دیا گیا"
                    else "Withdrawal #$withdrawalId updated to $newStatus"
            )
        } else {
            // Apply the status change locally when the remote update fails
            viewModel._uiState.update { current ->
                val updatedRecords =
                        current.records.map { rec ->
                            if (rec.id == withdrawalId) rec.copy(status = newStatus)
                            else rec
                        }

                // With no dashboard loaded, adminDashboard stays null and only the records list
                // changes.
                val currentAdmin = current.adminDashboard
                val updatedAdmin =
                        if (currentAdmin != null) {
                            val updatedWithdrawals =
                                    currentAdmin.withdrawals.map { w ->
                                        if (w.id == withdrawalId) w.copy(status = newStatus)
                                        else w
                                    }

                            // Re-calculate waiting vs success tallies
                            val waitingCount =
                                    updatedWithdrawals.count { it.status == "Waiting" }
                            // Tallies are recounted over the whole list instead of being adjusted
                            // by one, so a status other than Waiting or Success leaves a row out
                            // of both. Example: moving a 500 PKR row from Waiting to Success while
                            // one 300 PKR row still waits gives pendingCount 1, pendingPkr 300,
                            // paidCount 1, paidPkr 500.
                            val successCount =
                                    updatedWithdrawals.count { it.status == "Success" }
                            val waitingNetPkr =
                                    updatedWithdrawals
                                            .filter { it.status == "Waiting" }
                                            .sumOf { it.netPkr }
                            val successNetPkr =
                                    updatedWithdrawals
                                            .filter { it.status == "Success" }
                                            .sumOf { it.netPkr }

                            currentAdmin.copy(
                                    withdrawals = updatedWithdrawals,
                                    pendingCount = waitingCount,
                                    paidCount = successCount,
                                    pendingPkr = waitingNetPkr,
                                    paidPkr = successNetPkr
                            )
                        } else null

                // One update call replaces records and dashboard together, so they never disagree.
                current.copy(records = updatedRecords, adminDashboard = updatedAdmin)
            }
            // saveState runs after the update, so it sees the edited state.
            viewModel.saveState()
            viewModel.showToast(
                    if (isUrdu)
                            "لوکل میموری میں تصدیق اپڈیٹ کر دی گئی ہے (آف لائن)۔"
                    else "Supabase network error: Updated locally only (offline mode)."
            )
        }
    }
}
