/*
 * Stand-in for the game's Supabase back end (a hosted server that can't be had here): a small
 * HTTPS server on this machine, built on mockwebserver3, that keeps players, withdrawals and the
 * app_config rows in memory and answers the auth token calls, the RPCs and the app_config read
 * that SupabaseClient makes. start() points the app at it through the supabase.url and
 * supabase.anon_key settings and makes the JVM trust its self-signed certificate.
 */
package io.supabase.standin

import com.example.viewmodel.DAILY_TASK_COUNT
import com.example.viewmodel.defaultTicketTiers
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import java.time.LocalDate
import java.util.Base64
import java.util.UUID

object SupabaseServerStandIn {
    const val ANON_KEY = "stand-in-anon-key"

    class Player(val id: String, val email: String, var name: String, val inviteCode: String) {
        var level = 1
        var money = 0.0
        var diamonds = 0
        var tickets = 0
        var clubPoints = 0
        var adsWatched = 0
        var lastChestDate: String? = null
        var oncePack = false
        var inviter: Player? = null
        var inviterReward = 0
        var missionDay: String? = null
        var missionsClaimed = 0
    }

    class Withdrawal(val id: Long, val player: Player, val type: String, val netPkr: Double, val provider: String, val phone: String, val name: String) {
        var status = "Waiting"
        val createdAt = LocalDate.now().toString()
    }

    class ConfigRow(val id: Int, val kind: String, val payload: JSONObject)

    val players = mutableMapOf<String, Player>()
    val withdrawals = mutableListOf<Withdrawal>()
    val appConfig = mutableListOf<ConfigRow>()
    val sessions = mutableMapOf<String, Player>()
    private val refreshTokens = mutableMapOf<String, Player>()
    private var nextId = 1
    var adminEmail = "admin@arrowdash.example"
    private var server: MockWebServer? = null

    /** Starts the server once and returns its address. */
    @Synchronized
    fun start(): String {
        server?.let { return it.url("/").toString().trimEnd('/') }
        // One certificate per JVM: a later start (another test sandbox) reuses it, since the
        // platform may keep the trust store it read first.
        val held = System.getProperty("supabase.stand_in_pem")?.let { HeldCertificate.decode(it) }
            ?: HeldCertificate.Builder().addSubjectAlternativeName("localhost").build().also { cert ->
                System.setProperty("supabase.stand_in_pem", cert.certificatePem() + cert.privateKeyPkcs8Pem())
                val trustFile = File.createTempFile("supabase-stand-in", ".jks").apply { deleteOnExit() }
                val trustStore = KeyStore.getInstance("JKS").apply { load(null, null); setCertificateEntry("stand-in", cert.certificate) }
                trustFile.outputStream().use { trustStore.store(it, "changeit".toCharArray()) }
                System.setProperty("javax.net.ssl.trustStore", trustFile.path)
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            }
        val serverCerts = HandshakeCertificates.Builder().heldCertificate(held).build()
        val mock = MockWebServer()
        mock.useHttps(serverCerts.sslSocketFactory())
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@SupabaseServerStandIn) { handle(request) }
        }
        mock.start(java.net.InetAddress.getByName("localhost"), 0)
        server = mock
        val url = mock.url("/").toString().trimEnd('/')
        System.setProperty("supabase.url", url)
        System.setProperty("supabase.anon_key", ANON_KEY)
        return url
    }

    private fun json(code: Int, body: Any) = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "application/json").body(body.toString()).build()

    /**
     * PostgREST errors also carry code, details and hint; these carry only message.
     */
    private fun fail(code: Int, message: String) = json(code, JSONObject().put("message", message))

    private fun handle(request: RecordedRequest): MockResponse {
        if (request.headers["apikey"] != ANON_KEY) return fail(401, "Invalid API key")
        val path = request.url.encodedPath
        val body = request.body?.utf8().orEmpty().ifBlank { "{}" }
        return when {
            path == "/auth/v1/token" -> token(request.url.queryParameter("grant_type"), JSONObject(body))
            // PostgREST applies the request's select, order and limit parameters. This ignores the
            // query string and always returns the 25 rows with the highest ids, payload included.
            path == "/rest/v1/app_config" && request.method == "GET" ->
                json(200, JSONArray(appConfig.sortedByDescending { it.id }.take(25).map { row ->
                    JSONObject().put("id", row.id).put("kind", row.kind).put("payload", row.payload)
                }))
            path.startsWith("/rest/v1/rpc/") -> {
                // Any Authorization value that token did not issue is refused with 401 "JWT
                // expired", including a missing header or the anon key itself. PostgREST would run
                // such a call as the anon role, and reports an expired token only for a real JWT
                // past its expiry.
                val player = sessions[request.headers["Authorization"].orEmpty().removePrefix("Bearer ")]
                    ?: return fail(401, "JWT expired")
                rpc(path.removePrefix("/rest/v1/rpc/"), JSONObject(body), player)
            }
            else -> fail(404, "Not found")
        }
    }

    private fun token(grant: String?, body: JSONObject): MockResponse {
        val player = when (grant) {
            "id_token" -> {
                // Supabase Auth checks the id token's signature and issuer with the provider named
                // in the request. This ignores the provider and any signature and takes whatever
                // email and name the middle segment decodes to.
                val parts = body.optString("id_token").split(".")
                if (parts.size < 2) return fail(400, "Bad id token")
                val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
                val email = claims.optString("email").lowercase()
                if (!email.contains("@")) return fail(400, "Bad id token")
                players.getOrPut(email) {
                    Player(UUID.randomUUID().toString(), email, claims.optString("name"), "AD" + (1000 + players.size))
                }
            }
            "refresh_token" -> refreshTokens.remove(body.optString("refresh_token")) ?: return fail(400, "Invalid refresh token")
            else -> return fail(400, "Unsupported grant")
        }
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        sessions[access] = player
        refreshTokens[refresh] = player
        // Supabase Auth also returns token_type, expires_in and the user, and its access token is
        // a JWT that expires. Here both tokens are random UUIDs, and an access token stays in
        // sessions until the process ends.
        return json(200, JSONObject().put("access_token", access).put("refresh_token", refresh))
    }

    private fun profile(p: Player) = JSONObject().put("id", p.id).put("name", p.name).put("invite_code", p.inviteCode)
        .put("level", p.level).put("money", p.money).put("diamonds", p.diamonds).put("tickets", p.tickets)
        .put("club_points", p.clubPoints).put("ads_watched", p.adsWatched).put("last_chest_date", p.lastChestDate ?: JSONObject.NULL)
        .put("once_pack", p.oncePack)

    /** The rupees of each ticket tier that the app offers, by its ticket cost. */
    private val TICKET_TIER_RUPEES = defaultTicketTiers.associate { it.ticketCost to it.greenAmount }

    /**
     * Rupees paid out, as the app shows them: Cash and Ticket amounts at the day's mission share
     * (of DAILY_TASK_COUNT missions), Diamonds at 1000:1, less the provider's fee (JazzCash 5.5%, others 3%).
     */
    private fun payout(p: Player, type: String, gross: Double, provider: String): Double {
        val fee = 1.0 - (if (provider.equals("JazzCash", ignoreCase = true)) 5.5 else 3.0) / 100.0
        if (type == "Diamond") return (gross * fee).coerceAtLeast(0.50)
        val share = if (p.missionDay == LocalDate.now().toString()) (p.missionsClaimed * 100 / DAILY_TASK_COUNT).coerceAtMost(100) else 0
        return ((gross * share / 100.0).coerceAtLeast(if (type == "Ticket") 4.75 else 1.0) * fee).coerceAtLeast(1.0)
    }

    private fun rpc(name: String, args: JSONObject, p: Player): MockResponse {
        if (name.startsWith("admin_") && !p.email.equals(adminEmail, ignoreCase = true)) return fail(403, "Admins only")
        when (name) {
            "ensure_player_profile" -> args.optString("p_name").takeIf { it.isNotBlank() && it != "null" }?.let { p.name = it }
            "complete_stage" -> {
                val multiplier = args.optInt("p_multiplier", 1).coerceAtLeast(1)
                p.money += args.optDouble("p_base_cash", 0.0) * multiplier
                p.diamonds += 15 * multiplier
                p.clubPoints += 10 * multiplier
                // The inviter earns 1160 diamonds and a ticket for each even stage up to 40 that the player clears.
                p.inviter?.takeIf { p.level % 2 == 0 && p.level <= 40 }?.let { it.diamonds += 1160; it.tickets += 1; p.inviterReward += 1160 }
                p.level += 1
            }
            "claim_daily_chest" -> {
                val today = LocalDate.now().toString()
                if (p.lastChestDate == today) return fail(400, "Daily chest already claimed")
                p.lastChestDate = today
                p.money += 237.5
                p.diamonds += 300
            }
            "claim_dash_bonus" -> {
                p.money += args.optDouble("p_cash", 0.0)
                p.diamonds += args.optInt("p_diamonds", 0)
                p.tickets += args.optInt("p_tickets", 0)
            }
            "claim_mission_reward" -> {
                p.diamonds += args.optInt("p_diamonds", 0)
                if (p.missionDay != LocalDate.now().toString()) { p.missionDay = LocalDate.now().toString(); p.missionsClaimed = 0 }
                p.missionsClaimed += 1
            }
            "record_ad_view" -> p.adsWatched += 1
            "redeem_vault_pack" -> {
                val cost = args.optInt("p_cost_tickets", 0)
                if (cost <= 0 || p.tickets < cost) return fail(400, "Not enough tickets")
                if (cost == 100 && p.oncePack) return fail(400, "Starter pack already redeemed")
                p.tickets -= cost
                p.money += if (cost == 100) 2370.0 else cost * 25.0
                if (cost == 100) p.oncePack = true
            }
            "apply_inviter_code" -> {
                val inviter = players.values.firstOrNull { it.inviteCode.equals(args.optString("p_code"), ignoreCase = true) }
                if (inviter == null || inviter === p) return fail(400, "Invite code not found")
                if (p.inviter != null) return fail(400, "Inviter already linked")
                p.inviter = inviter
                p.diamonds += 500
            }
            "submit_withdrawal" -> {
                val type = args.optString("p_type")
                val provider = args.optString("p_provider")
                val net = when (type) {
                    "Cash" -> payout(p, type, p.money, provider).also { p.money = 0.0 }
                    "Diamond" -> payout(p, type, p.diamonds / 1000.0, provider).also { p.diamonds = 0 }
                    "Ticket" -> {
                        val cost = args.optInt("p_ticket_cost", 0)
                        if (cost <= 0 || p.tickets < cost) return fail(400, "Not enough tickets")
                        p.tickets -= cost
                        payout(p, type, TICKET_TIER_RUPEES[cost] ?: (cost * 19.0 / 6.0), provider)
                    }
                    else -> return fail(400, "Unknown withdrawal type")
                }
                withdrawals += Withdrawal(nextId++.toLong(), p, type, net, provider, args.optString("p_phone"), args.optString("p_name"))
                return json(200, JSONObject().put("ok", true))
            }
            "get_my_account_details" -> return json(200, JSONObject()
                .put("withdrawals", JSONArray(withdrawals.filter { it.player === p }.map { w ->
                    JSONObject().put("id", w.id).put("type", w.type).put("net_pkr", w.netPkr).put("provider", w.provider)
                        .put("account_phone", w.phone).put("status", w.status).put("created_at", w.createdAt)
                }))
                .put("referrals", JSONArray(players.values.filter { it.inviter === p }.mapIndexed { i, r ->
                    JSONObject().put("id", i + 1).put("name", r.name).put("code", r.inviteCode).put("stage", r.level)
                        .put("is_active", r.level > 1).put("reward_diamonds", r.inviterReward)
                })))
            "get_club_leaderboard" -> return json(200, JSONArray(players.values.sortedByDescending { it.clubPoints }.take(20).map {
                JSONObject().put("name", it.name).put("club_points", it.clubPoints).put("is_me", it === p)
            }))
            "admin_get_dashboard" -> {
                val pending = withdrawals.filter { it.status == "Waiting" }
                val paid = withdrawals.filter { it.status == "Success" }
                val update = appConfig.filter { it.kind == "update" }.maxByOrNull { it.id }
                return json(200, JSONObject().put("total_users", players.size)
                    .put("pending_count", pending.size).put("paid_count", paid.size)
                    .put("pending_pkr", pending.sumOf { it.netPkr }).put("paid_pkr", paid.sumOf { it.netPkr })
                    .put("withdrawals", JSONArray(withdrawals.sortedByDescending { it.id }.map { w ->
                        JSONObject().put("id", w.id).put("user_name", w.player.name).put("user_email", w.player.email)
                            .put("type", w.type).put("net_pkr", w.netPkr).put("provider", w.provider)
                            .put("account_phone", w.phone).put("account_name", w.name).put("status", w.status)
                            .put("created_at", w.createdAt)
                    }))
                    .put("update_config", update?.payload ?: JSONObject())
                    .put("mails", JSONArray(appConfig.filter { it.kind == "mail" }.sortedByDescending { it.id }.map {
                        JSONObject().put("id", it.id).put("payload", it.payload)
                    })))
            }
            "admin_update_withdrawal_status" -> {
                val w = withdrawals.firstOrNull { it.id == args.optLong("p_withdrawal_id") } ?: return fail(404, "Withdrawal not found")
                w.status = args.optString("p_status")
            }
            "admin_save_force_update" -> {
                appConfig.removeAll { it.kind == "update" }
                appConfig += ConfigRow(nextId++, "update", JSONObject().put("min_version", args.optInt("p_min_version", 1))
                    .put("apk_url", args.optString("p_apk_url")).put("msg_en", args.optString("p_msg_en")).put("msg_ur", args.optString("p_msg_ur")))
            }
            "admin_publish_inbox_mail" -> {
                val text = args.optString("p_body")
                val row = ConfigRow(nextId++, "mail", JSONObject().put("title", args.optString("p_title")).put("sender", args.optString("p_sender"))
                    .put("preview", text.take(60)).put("body", text).put("date", LocalDate.now().toString()))
                appConfig += row
                return json(200, JSONObject().put("id", row.id))
            }
            "admin_delete_inbox_mail" -> if (!appConfig.removeAll { it.kind == "mail" && it.id == args.optInt("p_mail_id") }) return fail(404, "Notice not found")
            else -> return fail(404, "Unknown function $name")
        }
        return json(200, profile(p))
    }
}
