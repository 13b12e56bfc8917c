/*
 * Redeems a vault pack remotely, passing the ticket cost unchanged.
 */
package com.example.viewmodel

import com.example.data.remote.SupabaseClient

suspend fun redeemShopItemWork(costTickets: Int) {
    SupabaseClient.redeemVaultPack(costTickets)
}
