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
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

    @Volatile
    var accessToken: String? = null

    @Volatile
    var refreshToken: String? = null

    @Volatile
    var onTokensUpdated: ((accessToken: String?, refreshToken: String?) -> Unit)? = null

    val baseUrl: String
        get() = (System.getProperty("supabase.url") ?: "MY_SUPABASE_URL").trim().trimEnd('/')

    val anonKey: String
        get() = (System.getProperty("supabase.anon_key") ?: "MY_SUPABASE_ANON_KEY").trim()

    fun isConfigured(): Boolean =
            baseUrl.startsWith("https://") &&
                anonKey.isNotEmpty() &&
                !baseUrl.contains("MY_SUPABASE") &&
                !anonKey.contains("MY_SUPABASE")

    suspend fun ensureProfile(name: String?): Result<RemotePlayerProfile> {
        val body = JSONObject().apply { put("p_name", name) }
        return rpcSingleProfile("ensure_player_profile", body)
    }

    suspend fun completeStage(
        baseCash: Double,
        multiplier: Int,
        adWatched: Boolean
    ): Result<RemotePlayerProfile> {
        val body = JSONObject().apply {
            put("p_base_cash", baseCash)
            put("p_multiplier", multiplier)
            put("p_ad_watched", adWatched)
        }
        return rpcSingleProfile("complete_stage", body)
    }

    suspend fun claimDailyChest(): Result<RemotePlayerProfile> =
        rpcSingleProfile("claim_daily_chest", JSONObject())

    suspend fun claimDashBonus(cash: Double, diamonds: Int, tickets: Int = 0): Result<RemotePlayerProfile> =
        rpcSingleProfile("claim_dash_bonus", JSONObject().apply {
            put("p_cash", cash)
            put("p_diamonds", diamonds)
            put("p_tickets", tickets)
        })

    suspend fun claimMissionReward(diamonds: Int): Result<RemotePlayerProfile> =
        rpcSingleProfile("claim_mission_reward", JSONObject().apply { put("p_diamonds", diamonds) })

    suspend fun recordAdView(): Result<RemotePlayerProfile> =
        rpcSingleProfile("record_ad_view", JSONObject())

    suspend fun redeemVaultPack(costTickets: Int): Result<RemotePlayerProfile> =
        rpcSingleProfile("redeem_vault_pack", JSONObject().apply { put("p_cost_tickets", costTickets) })

    suspend fun applyInviterCode(code: String): Result<RemotePlayerProfile> =
        rpcSingleProfile("apply_inviter_code", JSONObject().apply { put("p_code", code) })

    suspend fun fetchAdminDashboard(): Result<AdminDashboardData> =
        withContext(Dispatchers.IO) {
            fetchAdminDashboardIo()
        }

    suspend fun adminUpdateWithdrawalStatus(withdrawalId: Long, newStatus: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            adminUpdateWithdrawalStatusIo(withdrawalId, newStatus)
        }

    suspend fun adminSaveForceUpdate(minVersionCode: Int, apkUrl: String, messageEn: String, messageRomanUrdu: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            adminSaveForceUpdateIo(minVersionCode, apkUrl, messageEn, messageRomanUrdu)
        }

    suspend fun adminPublishInboxMail(title: String, sender: String, body: String): Result<Int> =
        withContext(Dispatchers.IO) {
            adminPublishInboxMailIo(title, sender, body)
        }

    suspend fun adminDeleteInboxMail(mailUiId: Int): Result<Unit> =
        withContext(Dispatchers.IO) {
            adminDeleteInboxMailIo(mailUiId)
        }

    suspend fun signInWithGoogleIdToken(idToken: String, displayName: String): Result<RemotePlayerProfile> {
        if (!isConfigured()) return Result.failure(IllegalStateException("offline"))
        return try {
            val body = JSONObject().apply {
                put("provider", "google")
                put("id_token", idToken)
            }.toString()
            val req = Request.Builder()
                .url("$baseUrl/auth/v1/token?grant_type=id_token")
                .addHeader("apikey", anonKey)
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody(jsonMedia))
                .build()
            val res = http.newCall(req).execute()
            res.use { r ->
                val text = r.body?.string().orEmpty()
                // error throws an IllegalStateException carrying the status code, which the catch
                // below turns into a failure.
                if (!r.isSuccessful) error("Auth failed (${r.code})")
                val obj = JSONObject(text)
                // Absent or blank tokens are stored as null, and the listener is called either way.
                accessToken = obj.optString("access_token").ifBlank { null }
                refreshToken = obj.optString("refresh_token").ifBlank { null }
                onTokensUpdated?.invoke(accessToken, refreshToken)
            }
            // Runs only after the tokens are stored, and its Result is returned as is.
            ensureProfile(displayName)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Internal refresh-token exchange ─────────────────────────────────────────
    suspend fun refreshSession(): Boolean {
        val rt = refreshToken
        // With no refresh token stored, nothing is sent and the result is false.
        if (!isConfigured() || rt.isNullOrBlank()) return false
        return try {
            val json = JSONObject().apply { put("refresh_token", rt) }
            val req = Request.Builder()
                .url("$baseUrl/auth/v1/token?grant_type=refresh_token")
                .addHeader("apikey", anonKey)
                .addHeader("Content-Type", "application/json")
                .post(json.toString().toRequestBody(jsonMedia))
                .build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@use false
                val o = JSONObject(r.body?.string().orEmpty())
                val tk = o.optString("access_token")
                if (tk.isBlank()) return@use false
                accessToken = tk
                // keep the old refresh token when the response carries none
                o.optString("refresh_token").takeIf { it.isNotBlank() }?.let { refreshToken = it }
                // The listener runs only after both tokens are stored, so it receives the new access
                // token along with the current refresh token.
                onTokensUpdated?.invoke(accessToken, refreshToken)
                true
            }
        } catch (_: Exception) { false }
    }

    suspend fun submitWithdrawal(type: String, provider: String, phone: String, name: String, ticketCost: Int = 0): Result<Unit> {
        if (!isConfigured() || accessToken.isNullOrBlank()) return Result.failure(IllegalStateException("offline"))
        return try {
            val body = JSONObject().apply {
                put("p_type", type)
                put("p_provider", provider)
                put("p_phone", phone)
                put("p_name", name)
                put("p_ticket_cost", ticketCost)
            }.toString()
            // The reply body is discarded; map replaces it with Unit.
            callRpc("submit_withdrawal", body).map { Unit }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Account details: withdrawals and referrals of the signed-in player ──────

    suspend fun fetchMyAccountDetails(): Result<RemoteAccountDetails> {
        if (!isConfigured() || accessToken.isNullOrBlank())
            return Result.failure(IllegalStateException("offline"))
        val resp = callRpc("get_my_account_details", "{}")
        // A failed RPC is passed through unchanged as a failure.
        return resp.fold(
            onSuccess = { raw ->
                val root = JSONObject(raw)
                val wArr = root.optJSONArray("withdrawals") ?: JSONArray()
                val withdrawals = mutableListOf<RemoteWithdrawalEntry>()
                for (i in 0 until wArr.length()) {
                    // getJSONObject throws when an element of the array is not an object.
                    val o = wArr.getJSONObject(i)
                    withdrawals.add(RemoteWithdrawalEntry(
                        id = o.optLong("id", 0L),
                        type = o.optString("type", "Cash"),
                        netPkr = o.optDouble("net_pkr", 0.0),
                        provider = o.optString("provider", "Easypaisa"),
                        accountPhone = o.optString("account_phone", ""),
                        status = o.optString("status", "Waiting"),
                        createdAt = o.optString("created_at", "")
                    ))
                }
                val rArr = root.optJSONArray("referrals") ?: JSONArray()
                val referrals = mutableListOf<RemoteReferralEntry>()
                for (i in 0 until rArr.length()) {
                    // A referral without an id gets its 1-based position, so the third entry becomes
                    // 3.
                    val o = rArr.getJSONObject(i)
                    referrals.add(RemoteReferralEntry(
                        id = o.optInt("id", i + 1),
                        name = o.optString("name", "Player"),
                        code = o.optString("code", ""),
                        stage = o.optInt("stage", 1),
                        isActive = o.optBoolean("is_active", false),
                        rewardDiamonds = o.optInt("reward_diamonds", 0)
                    ))
                }
                Result.success(RemoteAccountDetails(withdrawals, referrals))
            },
            onFailure = { Result.failure(it) }
        )
    }

    /** Club leaderboard as (name, club_points) pairs; the current player's name is tagged "(You)". */
    suspend fun fetchClubLeaderboard(): Result<List<Pair<String, Int>>> {
        if (!isConfigured()) return Result.failure(IllegalStateException("offline"))
        return try {
            val resp = callRpc("get_club_leaderboard", "{}")
            // Result.map rethrows exceptions from its transform, so a JSON parse error reaches the
            // outer catch and becomes a failure.
            resp.map { raw ->
                val arr = JSONArray(raw)
                val out = mutableListOf<Pair<String, Int>>()
                for (i in 0 until arr.length()) {
                    val row = arr.getJSONObject(i)
                    val name = row.optString("name", "Player")
                    val pts = row.optInt("club_points", 0)
                    val isMe = row.optBoolean("is_me", false)
                    // A row with is_me true and name X becomes "X (You)".
                    out.add((if (isMe) "$name (You)" else name) to pts)
                }
                out
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Fetch the remote app_config. Two kinds of rows:
     *   kind = "update" → the first update config found (`payload = {min_version, apk_url, msg_en, msg_ur}`)
     *   kind = "mail"   → inbox notice (`payload = {title, sender, preview, body, date}`)
     *
     * Returns Result.failure when offline, when the request fails or when the response can't be parsed.
     */
    suspend fun fetchAppConfig(): Result<Pair<RemoteUpdateConfig?, List<RemoteInboxNotice>>> {
        if (!isConfigured()) return Result.failure(IllegalStateException("offline"))
        return try {
            // The bearer token is the session access token when one is held, and the anon key
            // otherwise.
            val req = Request.Builder()
                .url("$baseUrl/rest/v1/app_config?select=id,kind,payload,created_at&order=id.desc&limit=25")
                .addHeader("apikey", anonKey)
                .addHeader("Authorization", "Bearer ${accessToken ?: anonKey}")
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // This return leaves the whole function from inside the inline use block, so the
                    // response is still closed.
                    return Result.failure(IllegalStateException("Config load failed (${resp.code})"))
                }
                val arr = JSONArray(body)
                var update: RemoteUpdateConfig? = null
                val mails = mutableListOf<RemoteInboxNotice>()
                for (i in 0 until arr.length()) {
                    val row = arr.getJSONObject(i)
                    val kind = row.optString("kind")
                    // Rows whose payload is missing or not a JSON object are skipped before the kind
                    // is looked at.
                    val payload = row.optJSONObject("payload") ?: continue
                    // Rows arrive ordered by id descending, so the update row kept is the one with the
                    // highest id. Each mail row adds 1000 to its id; when the id is absent, its
                    // position plus 100 is used instead, e.g. the row at index 2 gets 1102.
                    when (kind) {
                        "update" -> if (update == null) {
                            update = RemoteUpdateConfig(
                                minVersionCode = payload.optInt("min_version", 1),
                                apkUrl     = payload.optString("apk_url", ""),
                                messageEn  = payload.optString("msg_en", ""),
                                messageRomanUrdu = payload.optString("msg_ur", "")
                            )
                        }
                        "mail" -> mails.add(
                            RemoteInboxNotice(
                                id      = row.optInt("id", i + 100) + 1000,  // remote notice ids are offset by 1000
                                title   = payload.optString("title", "Notice"),
                                sender  = payload.optString("sender", "Arrow Dash Team"),
                                preview = payload.optString("preview", ""),
                                body    = payload.optString("body", ""),
                                timestamp = payload.optString("date", "")
                            )
                        )
                    }
                }
                // The update is null when no usable update row came back. The mails keep the
                // descending id order.
                Result.success(update to mails)
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    private suspend fun rpcSingleProfile(fnName: String, body: JSONObject): Result<RemotePlayerProfile> {
        // Without configuration or an access token it fails at once with an "offline" error and sends
        // no request.
        if (!isConfigured() || accessToken.isNullOrBlank()) return Result.failure(IllegalStateException("offline"))
        return callRpc(fnName, body.toString()).map {
            // Only a successful callRpc result reaches this parse; since map does not catch, a reply
            // that is not a JSON object throws out of this function.
            val obj = JSONObject(it)
            RemotePlayerProfile(
                id = obj.optString("id"),
                name = obj.optString("name", "Arrow Player"),
                inviteCode = obj.optString("invite_code", ""),
                level = obj.optInt("level", 1),
                money = obj.optDouble("money", 0.0),
                diamonds = obj.optInt("diamonds", 0),
                tickets = obj.optInt("tickets", 0),
                clubPoints = obj.optInt("club_points", 0),
                adsWatched = obj.optInt("ads_watched", 0),
                // A JSON null comes back from optString as the text "null"
                lastChestDate = obj.optString("last_chest_date").takeIf { s -> s.isNotBlank() && s != "null" },
                oncePack = obj.optBoolean("once_pack", false)
            )
        }
    }

    internal fun callRpc(fnName: String, jsonBody: String, allowRetry: Boolean = true): Result<String> {
        val token = accessToken
        return try {
            val req = Request.Builder()
                .url("$baseUrl/rest/v1/rpc/$fnName")
                .addHeader("apikey", anonKey)
                .addHeader("Authorization", "Bearer ${token ?: anonKey}")
                .addHeader("Content-Type", "application/json")
                .post(jsonBody.toRequestBody(jsonMedia))
                .build()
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
