/*
 * Exposes the session refresh, returning its Boolean result unchanged.
 */
package com.example.data.remote

suspend fun callRpcRefreshed(): Boolean = SupabaseClient.refreshSession()
