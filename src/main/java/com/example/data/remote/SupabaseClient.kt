package com.example.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SupabaseClient {
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    @Volatile
    var accessToken: String? = null

    @Volatile
    var refreshToken: String? = null

    @Volatile
    var onTokensUpdated: ((accessToken: String?, refreshToken: String?) -> Unit)? = null

    val baseUrl: String
        get() = "MY_SUPABASE_URL".trim().trimEnd('/')

    val anonKey: String
        get() = "MY_SUPABASE_ANON_KEY".trim()

    val isConfigured: Boolean
        get() =
            baseUrl.startsWith("https://") &&
                anonKey.isNotEmpty() &&
                !baseUrl.contains("MY_SUPABASE") &&
                !anonKey.contains("MY_SUPABASE")

    suspend fun signInWithGoogleIdToken(idToken: String, displayName: String?): Result<RemotePlayerProfile?> =
        withContext(Dispatchers.IO) {
            if (!isConfigured) {
                return@withContext Result.failure(IllegalStateException("Supabase not configured"))
            }
            val body = JSONObject().apply {
                put("provider", "google")
                put("id_token", idToken)
            }
            val req = Request.Builder()
                .url("$baseUrl/auth/v1/token?grant_type=id_token")
                .addHeader("apikey", anonKey)
                .addHeader("Content-Type", "application/json")
                .post(body.toString().toRequestBody(jsonMedia))
                .build()
            try {
                http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        val msg = try {
                            JSONObject(text).optString("error_description", text)
                        } catch (_: Exception) {
                            text.ifEmpty { "Auth failed (${resp.code})" }
                        }
                        return@withContext Result.failure(IllegalStateException(msg))
                    }
                    val json = JSONObject(text)
                    accessToken = json.optString("access_token")
                    refreshToken = json.optString("refresh_token")
                    onTokensUpdated?.invoke(accessToken, refreshToken)
                    ensureProfile(displayName)
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun refreshSession(): Boolean = withContext(Dispatchers.IO) {
        if (!isConfigured || refreshToken.isNullOrBlank()) return@withContext false
        val body = JSONObject().apply { put("refresh_token", refreshToken) }
        val req = Request.Builder()
            .url("$baseUrl/auth/v1/token?grant_type=refresh_token")
            .addHeader("apikey", anonKey)
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val json = JSONObject(resp.body?.string().orEmpty())
                accessToken = json.optString("access_token")
                refreshToken = json.optString("refresh_token")
                onTokensUpdated?.invoke(accessToken, refreshToken)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    suspend fun ensureProfile(name: String?): Result<RemotePlayerProfile?> {
        val body = JSONObject().apply { put("p_name", name) }
        return rpcSingleProfile("ensure_player_profile", body)
    }

    suspend fun completeStage(
        baseCash: Double,
        multiplier: Int,
        adWatched: Boolean
    ): Result<RemotePlayerProfile?> {
        val body = JSONObject().apply {
            put("p_base_cash", baseCash)
            put("p_multiplier", multiplier)
            put("p_ad_watched", adWatched)
        }
        return rpcSingleProfile("complete_stage", body)
    }

    suspend fun claimDailyChest(): Result<RemotePlayerProfile?> =
        rpcSingleProfile("claim_daily_chest", JSONObject())

    suspend fun claimDashBonus(cash: Double, diamonds: Int, tickets: Int = 0): Result<RemotePlayerProfile?> =
        rpcSingleProfile("claim_dash_bonus", JSONObject().apply {
            put("p_cash", cash)
            put("p_diamonds", diamonds)
            put("p_tickets", tickets)
        })

    suspend fun claimMissionReward(diamonds: Int): Result<RemotePlayerProfile?> =
        rpcSingleProfile("claim_mission_reward", JSONObject().apply { put("p_diamonds", diamonds) })

    suspend fun recordAdView(): Result<RemotePlayerProfile?> =
        rpcSingleProfile("record_ad_view", JSONObject())

    suspend fun redeemVaultPack(costTickets: Int): Result<RemotePlayerProfile?> =
        rpcSingleProfile("redeem_vault_pack", JSONObject().apply { put("p_cost_tickets", costTickets) })

    suspend fun applyInviterCode(code: String): Result<RemotePlayerProfile?> =
        rpcSingleProfile("apply_inviter_code", JSONObject().apply { put("p_code", code) })

    suspend fun submitWithdrawal(
        type: String,
        provider: String,
        phone: String,
        name: String,
        ticketCost: Int = 0
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("p_method", type)
            put("p_payout_address", provider)
            put("p_mobile", phone)
            put("p_binance_id", name)
            put("p_tickets", ticketCost)
        }
        callRpc("submit_withdrawal_and_charge", body.toString())
            .map { }
    }

    suspend fun fetchMyAccountDetails(): Result<RemoteAccountDetails?> = withContext(Dispatchers.IO) {
        callRpc("get_my_account_details", "{}").mapCatching { text ->
            if (text.isBlank() || text == "null") {
                null
            } else {
                val root = JSONObject(text)
                val prof = root.optJSONObject("profile")
                    ?: return@mapCatching null

                val draws = mutableListOf<RemoteDrawCheck>()
                val pastArr = root.optJSONArray("draws_past")
                if (pastArr != null) {
                    for (i in 0 until pastArr.length()) {
                        val drawObj = pastArr.getJSONObject(i)
                        draws.add(
                            RemoteDrawCheck(
                                isPastResult = true,
                                endDateStr = drawObj.optString("end_date"),
                                totalTickets = drawObj.optInt("total_tickets"),
                                isWinner = drawObj.optBoolean("is_winner"),
                                winningTicketNumber = drawObj.optString("winning_ticket_number").takeIf { it.isNotBlank() }
                            )
                        )
                    }
                }

                val activeArr = root.optJSONArray("draw_active")
                if (activeArr != null) {
                    for (i in 0 until activeArr.length()) {
                        val drawObj = activeArr.getJSONObject(i)
                        draws.add(
                            RemoteDrawCheck(
                                isPastResult = false,
                                endDateStr = drawObj.optString("end_date"),
                                totalTickets = drawObj.optInt("total_tickets"),
                                isWinner = false,
                                winningTicketNumber = null
                            )
                        )
                    }
                }

                RemoteAccountDetails(
                    profile = prof.toRemoteProfile(),
                    drawChecks = draws
                )
            }
        }
    }

    suspend fun fetchClubLeaderboard(): Result<List<Pair<String, Int>>> =
        withContext(Dispatchers.IO) {
            val token = accessToken
            // Skip the call when no user session is present.
            if (token.isNullOrBlank()) {
                return@withContext Result.success(emptyList())
            }
            callRpc("get_club_leaderboard", "{}").mapCatching { text ->
                val arr = JSONArray(text)
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val name = o.optString("name")
                        val count = o.optInt("active_inviters")
                        add(name to count)
                    }
                }
            }
        }

    suspend fun fetchAppConfig(): Result<Pair<RemoteUpdateConfig?, List<RemoteInboxNotice>>> =
        withContext(Dispatchers.IO) {
            if (!isConfigured) {
                return@withContext Result.success(null to emptyList())
            }
            // The user token is attached when signed in; otherwise only the anon key is sent.
            val updateReq = Request.Builder()
                .url("$baseUrl/rest/v1/app_config?id=eq.default&select=min_playable_version,app_download_url,outdated_msg_en,outdated_msg_ur")
                .addHeader("apikey", anonKey)
                .apply {
                    val token = accessToken
                    if (token.isNullOrBlank()) {
                        addHeader("Accept", "application/json")
                    } else {
                        addHeader("Authorization", "Bearer $token")
                    }
                }
                .build()

            val inboxReq = Request.Builder()
                .url("$baseUrl/rest/v1/inbox_mails?select=id,title,sender,body,created_at&order=created_at.desc")
                .addHeader("apikey", anonKey)
                .apply {
                    val token = accessToken
                    if (token.isNullOrBlank()) {
                        addHeader("Accept", "application/json")
                    } else {
                        addHeader("Authorization", "Bearer $token")
                    }
                }
                .build()

            try {
                val update = http.newCall(updateReq).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        if (android.util.Log.isLoggable("SupabaseClient", android.util.Log.VERBOSE)) {
                            android.util.Log.w("SupabaseClient", "app_config HTTP=${resp.code}")
                        }
                        null
                    } else if (text.isBlank() || text == "[]") {
                        null
                    } else {
                        val arr = JSONArray(text)
                        if (arr.length() == 0) null
                        else {
                            val o = arr.getJSONObject(0)
                            RemoteUpdateConfig(
                                minPlayableVersion = o.optInt("min_playable_version", 1),
                                appDownloadUrl = o.optString("app_download_url", "").ifEmpty { null },
                                outdatedMsgEn = o.optString("outdated_msg_en", "Please download the latest version."),
                                outdatedMsgUr = o.optString("outdated_msg_ur", "براہ کرم تازہ ترین ورژن ڈاؤن لوڈ کریں۔")
                            )
                        }
                    }
                }

                val inbox = http.newCall(inboxReq).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) emptyList()
                    else {
                        val arr = JSONArray(text)
                        buildList {
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                add(
                                    RemoteInboxNotice(
                                        mailUiId = o.optLong("id", -1L).toInt(),
                                        title = o.optString("title", ""),
                                        sender = o.optString("sender", ""),
                                        body = o.optString("body", ""),
                                        createdAt = o.optString("created_at", "")
                                    )
                                )
                            }
                        }
                    }
                }

                Result.success(update to inbox)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun fetchAdminDashboard(): Result<AdminDashboardData> =
        withContext(Dispatchers.IO) {
            fetchAdminDashboardIo()
        }

    suspend fun adminUpdateWithdrawalStatus(withdrawalId: Long, newStatus: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            adminUpdateWithdrawalStatusIo(withdrawalId, newStatus)
        }

    suspend fun adminSaveForceUpdate(minVersion: Int, apkUrl: String, msgEn: String, msgUr: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            adminSaveForceUpdateIo(minVersion, apkUrl, msgEn, msgUr)
        }

    suspend fun adminPublishInboxMail(title: String, sender: String, body: String): Result<Int> =
        withContext(Dispatchers.IO) {
            adminPublishInboxMailIo(title, sender, body)
        }

    suspend fun adminDeleteInboxMail(mailUiId: Int): Result<Unit> =
        withContext(Dispatchers.IO) {
            adminDeleteInboxMailIo(mailUiId)
        }

    private suspend fun rpcSingleProfile(fnName: String, body: JSONObject): Result<RemotePlayerProfile?> =
        withContext(Dispatchers.IO) {
            callRpc(fnName, body.toString()).mapCatching { text ->
                if (text.isBlank() || text == "null") {
                    return@mapCatching null
                }
                val obj = JSONObject(text)
                // An empty object means no profile row.
                if (obj.length() == 0) return@mapCatching null
                obj.toRemoteProfile()
            }
        }

    private fun callRpc(fnName: String, jsonBody: String, allowRetry: Boolean = true): Result<String> {
        val token = accessToken
        val req = Request.Builder()
            .url("$baseUrl/rest/v1/rpc/$fnName")
            .addHeader("apikey", anonKey)
            .addHeader("Authorization", "Bearer ${token ?: anonKey}")
            .addHeader("Content-Type", "application/json")
            .post(jsonBody.toRequestBody(jsonMedia))
            .build()
        return try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // On an expired session, refresh the tokens once and retry the call.
                if (resp.code == 401 && allowRetry && !refreshToken.isNullOrBlank() && runBlocking { refreshSession() }) {
                    return callRpc(fnName, jsonBody, allowRetry = false)
                }
                if (!resp.isSuccessful) {
                    val err = try {
                        JSONObject(text).optString("message", "Request failed (${resp.code})")
                    } catch (_: Exception) {
                        "Request failed (${resp.code})"
                    }
                    Result.failure(IllegalStateException(err))
                } else {
                    Result.success(text)
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
