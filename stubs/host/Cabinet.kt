// Stands in for the cabinet API behind api.example/cabinet/api (accounts by email code, sessions,
// subscription, devices, tariffs, trial, referral, tickets, transactions, checkout and Tribute flows),
// for the subscription servers (<key>/json configs and <key>/info) and for Telegram's and Google's
// sign-in endpoints. State is kept in memory and answers are computed from it. Sign-in through
// Telegram and Google completes for whoever asks; payment stays unpaid unless a test calls markPaid.
package stubs.host

import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class Cabinet(private val server: StandInHosts) {
    class Account(val id: Long, var email: String?, var telegramId: Long?, var name: String?, val authType: String) {
        val referralCode = "R${id}X${(id * 7919) % 10000}"
        var trialUsed = false
        var sub: Sub? = null
        val tickets = mutableListOf<Map<String, Any?>>()
        val transactions = mutableListOf<Map<String, Any?>>()
    }

    class Sub(val id: Long, val token: String, var end: Instant, var trial: Boolean, var deviceLimit: Int) {
        val start: Instant = Instant.now()
        val devices = LinkedHashMap<String, Map<String, Any?>>()
        val url get() = "https://primary.example/sub/$token"
        val active get() = end.isAfter(Instant.now())
    }

    class Session(val account: Account, val access: String, val refresh: String, var accessEnd: Instant)

    class Flow(
        val id: String, val kind: String, val account: Account, val days: Int, val amount: Long,
        val challenge: String, val state: String, val pollToken: String,
    ) {
        val expires: Instant = Instant.now().plus(30, ChronoUnit.MINUTES)
        var paid = false
        var cancelled = false
        var orderId: String? = null
        var handoff: String? = null
    }

    private class Halt(val res: Res) : RuntimeException()

    private val accounts = mutableListOf<Account>()
    private val codes = HashMap<String, Triple<String, Instant, MutableList<String>>>() // email -> code, sent, documents
    private val wrongTries = HashMap<String, Int>()
    private val sessions = HashMap<String, Session>() // by access and by refresh token
    private val flows = HashMap<String, Flow>()
    private val grants = HashMap<String, Map<String, String>>() // Telegram and Google codes and states
    private val deepLinks = HashMap<String, Pair<Instant, Account?>>()
    private val random = SecureRandom()
    private val jwtKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private var nextId = 1000L

    /** Lifetime of new access tokens, in seconds (the app wants more than 30). */
    var accessSeconds = 900L
    /** Legal documents a new account must accept. */
    var requiredDocuments = listOf("offer", "privacy")
    val tariffs = linkedMapOf(30 to 29900L, 90 to 79900L, 180 to 149900L, 360 to 279900L)

    // ---- test and run helpers -------------------------------------------------------------

    /** The last email code sent to [email], as also written to <dir>/email-codes.txt and the log. */
    @Synchronized fun codeFor(email: String): String? = codes[email.lowercase()]?.first

    /** Marks a checkout or Tribute flow paid and gives its account the paid period. Tests only. */
    @Synchronized fun markPaid(flowId: String) {
        val f = flows[flowId.lowercase()] ?: error("no flow $flowId")
        if (f.paid) return
        f.paid = true; f.orderId = "ord${nextId++}"; f.handoff = token(32)
        grant(f.account, f.days, trial = false, limit = 3)
        f.account.transactions += mapOf("id" to nextId++, "created_at" to Instant.now().toString(), "type" to "subscription_payment", "description" to "Подписка на ${f.days} дн.",
            "amount_kopeks" to -f.amount, "is_completed" to true)
    }

    /** The handoff code a paid checkout flow sends back in its return link, until it is redeemed. Tests only. */
    @Synchronized fun handoffFor(flowId: String): String? = flows[flowId.lowercase()]?.handoff

    /** Makes every access token expire now, so the next call gets 401 and must refresh. */
    @Synchronized fun expireAccessTokens() = sessions.values.forEach { it.accessEnd = Instant.EPOCH }

    // ---- cabinet API ----------------------------------------------------------------------

    @Synchronized fun api(r: Req, p: String): Res = try {
        cabinetRoute(r, p, body(r))
    } catch (h: Halt) {
        h.res
    }

    private fun cabinetRoute(r: Req, p: String, b: JsonObject): Res {
        val me by lazy { bearer(r) }
        val sub by lazy { me.sub ?: fail(404, "no subscription found") }
        return when ("${r.method} $p") {
            "GET /landing/bratevel-com-1399", "GET /landing/rumi" -> ok(
                "tariffs" to listOf(mapOf("name" to "Standard", "device_limit" to 3,
                    "periods" to tariffs.map { (d, k) -> mapOf("days" to d, "price_kopeks" to k, "total_days" to d) })),
                "payment_methods" to listOf(mapOf("id" to "card"), mapOf("id" to "tribute")),
            )
            "POST /auth/email/code/request" -> {
                val email = b.s("email")?.trim()?.lowercase()?.takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) }
                    ?: fail(422, "invalid email")
                val known = accounts.any { it.email == email }
                val docs = b.list("accepted_legal_documents")
                if (!known) needDocuments(docs)
                codes[email]?.let { (_, sent) ->
                    val wait = 60 - (Instant.now().epochSecond - sent.epochSecond)
                    if (wait > 0) throw Halt(Res(429, """{"detail":"too many requests"}""", headers = mapOf("Retry-After" to "$wait")))
                }
                val code = (100000 + random.nextInt(900000)).toString()
                codes[email] = Triple(code, Instant.now(), docs.toMutableList()); wrongTries.remove(email)
                server.log("email code for $email: $code")
                synchronized(server) { File(server.dir, "email-codes.txt").appendText("$email $code\n") }
                ok("success" to true, "expires_in" to 900, "resend_after" to 60, "is_new_account" to !known)
            }
            "POST /auth/email/code/verify" -> {
                val email = b.s("email")?.trim()?.lowercase().orEmpty()
                val (code, sent) = codes[email]?.takeIf { Instant.now().isBefore(it.second.plusSeconds(900)) }
                    ?: fail(400, "token expired or not found")
                if (b.s("code")?.trim() != code) {
                    val tries = (wrongTries[email] ?: 0) + 1
                    wrongTries[email] = tries
                    if (tries >= 5) codes.remove(email)
                    fail(400, "invalid code")
                }
                codes.remove(email); wrongTries.remove(email)
                val account = accounts.firstOrNull { it.email == email }
                    ?: Account(nextId++, email, null, null, "email").also { accounts += it }
                server.log("email sign-in for $email (code sent ${sent.epochSecond})")
                issue(account)
            }
            "POST /auth/refresh" -> {
                val old = sessions[b.s("refresh_token").orEmpty()]?.takeIf { it.refresh == b.s("refresh_token") }
                    ?: fail(401, "invalid refresh token")
                sessions.remove(old.refresh); sessions.remove(old.access)
                issue(old.account)
            }
            "POST /auth/logout" -> {
                sessions[b.s("refresh_token").orEmpty()]?.let { sessions.remove(it.refresh); sessions.remove(it.access) }
                ok("success" to true)
            }
            "GET /auth/me" -> ok(user(me))
            "GET /subscription/info" -> ok("has_subscription" to (me.sub != null), "subscription" to me.sub?.let { dto(it) })
            "GET /subscription/bypass" -> ok(
                "packages" to listOf(10, 50).map { mapOf("gb" to it, "priceKopeks" to it * 1000L, "label" to "$it ГБ") },
                "balanceKopeks" to 0, "hasActiveSubscription" to (me.sub?.active == true),
                "leftGb" to BYPASS_GB, "totalGb" to BYPASS_GB, "exhausted" to false, "usedGb" to 0.0,
                "usageStale" to false, "usageUpdatedAt" to Instant.now().toString(),
                "traffic_pilot_enabled" to false, "ordinary_label" to "Обычный трафик", "purchasesCount" to 0,
            )
            "GET /subscription/devices" -> ok("devices" to sub.devices.values.toList(), "total" to sub.devices.size, "device_limit" to sub.deviceLimit)
            "GET /subscription/devices/price" -> {
                val n = r.query["devices"]?.toIntOrNull()?.takeIf { it in 1..100 } ?: fail(422, "devices must be 1..100")
                val s = me.sub?.takeIf { it.active }
                val days = s?.let { ChronoUnit.DAYS.between(Instant.now(), it.end).toInt() + 1 } ?: 0
                val each = (DEVICE_KOPEKS * days + 29) / 30
                val canAdd = MAX_DEVICES - (s?.deviceLimit ?: 0)
                ok("available" to (s != null && n <= canAdd), "reason" to when {
                    s == null -> "no subscription found"; n > canAdd -> "device limit reached"; else -> null
                }, "devices" to n, "price_per_device_kopeks" to each, "price_per_device_label" to rub(each),
                    "total_price_kopeks" to each * n, "total_price_label" to rub(each * n),
                    "current_device_limit" to (s?.deviceLimit ?: 0), "max_device_limit" to MAX_DEVICES, "can_add" to canAdd,
                    "days_left" to days, "base_device_price_kopeks" to DEVICE_KOPEKS, "discount_percent" to 0,
                    "discount_kopeks" to 0, "base_total_price_kopeks" to each * n, "original_price_per_device_kopeks" to each)
            }
            "GET /subscription/trial" -> ok("is_available" to (trialRefusal(me) == null), "duration_days" to TRIAL_DAYS,
                "device_limit" to TRIAL_DEVICES, "requires_payment" to false, "reason_unavailable" to trialRefusal(me))
            "POST /subscription/trial" -> {
                trialRefusal(me)?.let { fail(400, it) }
                me.trialUsed = true
                grant(me, TRIAL_DAYS, trial = true, limit = TRIAL_DEVICES)
                ok("success" to true, "subscription" to dto(me.sub!!))
            }
            "GET /referral" -> ok("referral_code" to me.referralCode, "bot_referral_link" to "https://t.me/$BOT?start=ref_${me.referralCode}",
                "referral_link" to "https://bratevel.com/?ref=${me.referralCode}", "total_referrals" to 0, "active_referrals" to 0,
                "total_earnings_kopeks" to 0, "commission_percent" to 10)
            "POST /tickets" -> {
                val title = b.s("title")?.trim().orEmpty(); val message = b.s("message")?.trim().orEmpty()
                if (title.isEmpty() || message.isEmpty()) fail(422, "title and message are required")
                if (me.tickets.any { it["status"] == "open" }) fail(400, "you already have an open ticket")
                val t = mapOf("id" to nextId++, "title" to title, "status" to "open", "message" to message)
                me.tickets += t
                ok(t - "message")
            }
            "GET /balance/transactions" -> {
                val per = r.query["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
                val page = r.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val all = me.transactions.asReversed()
                ok("items" to all.drop((page - 1) * per).take(per), "page" to page, "pages" to maxOf(1, (all.size + per - 1) / per))
            }
            "POST /auth/deeplink/request" -> {
                val t = token(24)
                deepLinks[t] = Instant.now().plusSeconds(300) to null
                ok("token" to t, "bot_username" to BOT, "expires_in" to 300)
            }
            "POST /auth/deeplink/confirm" -> {
                val t = b.s("token").orEmpty()
                val (end, _) = deepLinks[t]?.takeIf { it.first.isAfter(Instant.now()) } ?: fail(400, "token expired or not found")
                deepLinks[t] = end to me
                ok("success" to true)
            }
            "POST /auth/deeplink/poll" -> {
                val (end, who) = deepLinks.remove(b.s("token").orEmpty()) ?: fail(410, "token expired or not found")
                if (end.isBefore(Instant.now())) fail(410, "token expired or not found")
                issue(who ?: telegramAccount(null))
            }
            "GET /branding/telegram-widget" -> ok("oidc_enabled" to true, "oidc_client_id" to TELEGRAM_CLIENT)
            "POST /auth/telegram/oidc" -> issue(telegramAccount(b))
            "GET /auth/oauth/providers" -> ok("providers" to listOf(mapOf("name" to "google")))
            "POST /auth/oauth/google/native/authorize" -> {
                val state = token(32); val nonce = token(32)
                grants[state] = mapOf("challenge" to b.s("code_challenge").orEmpty(), "docs" to b.list("accepted_legal_documents").joinToString(","))
                ok("mode" to "rumi_google_native_v1", "state" to state, "app_callback_uri" to "rumi-android-login://google", "expires_in" to 300,
                    "authorize_url" to "https://accounts.google.com/o/oauth2/v2/auth?client_id=stand-in.apps.googleusercontent.com" +
                        "&redirect_uri=${enc(GOOGLE_REDIRECT)}&response_type=code&scope=openid%20email%20profile&state=$state" +
                        "&nonce=$nonce&code_challenge=${b.s("code_challenge")}&code_challenge_method=S256")
            }
            "POST /auth/oauth/google/native/callback" -> {
                val g = grants[b.s("state").orEmpty()]?.takeIf { it["code"] != null && it["code"] == b.s("code") }
                    ?: fail(400, "token expired or not found")
                if (s256(b.s("code_verifier").orEmpty()) != g["challenge"]) fail(400, "invalid code verifier")
                grants.remove(b.s("state"))
                val a = accounts.firstOrNull { it.email == GOOGLE_EMAIL }
                    ?: run { needDocuments(g["docs"].orEmpty().split(',')); Account(nextId++, GOOGLE_EMAIL, null, "Google User", "google").also { accounts += it } }
                issue(a)
            }
            else -> flowRoute(r, p, b) { me }
        }
    }

    // Checkout and Tribute: the poll token or PKCE verifier proves the flow; only create needs a session.
    private fun flowRoute(r: Req, p: String, b: JsonObject, me: () -> Account): Res {
        if (r.method == "DELETE" && p.startsWith("/subscription/devices/")) {
            val hwid = java.net.URLDecoder.decode(p.substringAfterLast('/'), "UTF-8")
            (me().sub ?: fail(404, "no subscription found")).devices.remove(hwid) ?: fail(404, "device not found")
            return ok("success" to true)
        }
        if (r.method != "POST" || !p.startsWith("/auth/android/")) fail(404, "Not Found")
        val kind = p.removePrefix("/auth/android/").substringBefore('/')
        val action = p.substringAfterLast('/')
        if (action == "create") {
            val days = b["period_days"]?.let { (it as? JsonPrimitive)?.intOrNull } ?: fail(422, "period_days is required")
            val id = if (kind == "tribute") b.s("flow_id")?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() }
                ?: fail(422, "flow_id must be a UUID") else UUID.randomUUID().toString()
            val amount = (if (kind == "tribute") TRIBUTE_CENTS[days]?.toLong() else tariffs[days]) ?: fail(422, "unknown period")
            if (flows.containsKey(id)) fail(409, "flow already exists")
            val f = Flow(id, kind, me(), days, amount, b.s("code_challenge").orEmpty(), b.s("state").orEmpty(), token(32))
            flows[id] = f
            return ok(*created(f))
        }
        val f = flows[b.s("flow_id").orEmpty().lowercase()]?.takeIf { it.kind == kind } ?: fail(404, "flow not found")
        val proof = b.s("code_verifier") ?: b.s("verifier")
        val byPoll = b.s("poll_token")?.let { it == f.pollToken } ?: false
        val byVerifier = proof != null && s256(proof) == f.challenge
        val allowed = when {
            action == "target" -> me().id == f.account.id
            kind == "tribute" -> byVerifier
            else -> byPoll && (proof == null || byVerifier)
        }
        if (!allowed) fail(403, "invalid token state")
        val target = f.orderId?.let {
            mapOf("version" to 1, "flow_id" to f.id, "order_id" to it, "user_id" to f.account.id, "subscription_id" to f.account.sub!!.id)
        }
        val status = when { f.paid -> if (kind == "tribute") "ready" else "paid"; f.cancelled -> "cancelled"
            f.expires.isBefore(Instant.now()) -> "expired"; else -> "pending" }
        return when (action) {
            "status" -> if (kind == "tribute") ok("flow_id" to f.id, "status" to status, "native_target" to target,
                "has_subscription" to (target != null), "subscription" to target?.let { dto(f.account.sub!!) })
            else ok("flow_id" to f.id, "state" to f.state, "status" to status, "period_days" to f.days, "amount_kopeks" to f.amount,
                "device_limit" to 3, "expires_at" to f.expires.toString(), "payment_received" to f.paid, "entitlement_confirmed" to f.paid,
                "order_id" to f.orderId, "handoff_code" to f.handoff, "user_id" to f.account.id, "checkout_url" to checkoutUrl(f),
                "native_target" to target)
            "resume" -> if (kind == "tribute") ok(*created(f))
                else ok("flow_id" to f.id, "checkout_url" to checkoutUrl(f), "expires_at" to f.expires.toString(), "order_id" to f.orderId)
            "ack" -> ok("success" to true)
            "cancel" -> { if (!f.paid) f.cancelled = true; ok("success" to true) }
            "target" -> {
                if (target == null || b.s("order_id") != f.orderId || (b["subscription_id"] as? JsonPrimitive)?.longOrNull != target["subscription_id"]) {
                    fail(409, "payment not received")
                }
                ok("has_subscription" to true, "subscription" to dto(f.account.sub!!), "native_target" to target)
            }
            "redeem" -> {
                if (f.handoff == null || b.s("code") != f.handoff || !byVerifier) fail(400, "token already consumed")
                f.handoff = null
                val auth = authBody(f.account)
                ok("flow_id" to f.id, "order_id" to f.orderId, "native_target" to target, *auth.toList().toTypedArray())
            }
            else -> fail(404, "Not Found")
        }
    }

    private fun created(f: Flow): Array<Pair<String, Any?>> = if (f.kind == "tribute") arrayOf(
        "flow_id" to f.id, "user_id" to f.account.id, "period_days" to f.days, "amount_minor" to f.amount, "currency" to "USD",
        "device_limit" to 3, "checkout_url" to checkoutUrl(f),
    ) else arrayOf(
        "flow_id" to f.id, "poll_token" to f.pollToken, "checkout_url" to checkoutUrl(f), "expires_at" to f.expires.toString(),
        "period_days" to f.days, "amount_kopeks" to f.amount, "total_days" to f.days, "device_limit" to 3, "user_id" to f.account.id,
    )

    private fun checkoutUrl(f: Flow) = if (f.kind == "tribute") "https://bratevel.com/android/international/#flow_id=${f.id}&bootstrap=${token(32)}"
        else "https://checkout.example/android/checkout/#flow_id=${f.id}&bootstrap=${token(32)}"

    // ---- subscription servers -------------------------------------------------------------

    /** GET <key>/json and <key>/info on any subscription host; the key is /<segment>/<token>. */
    @Synchronized fun subscriptionHost(r: Req): Res {
        val parts = r.path.trim('/').split('/')
        val sub = accounts.firstNotNullOfOrNull { a -> a.sub?.takeIf { parts.size >= 2 && it.token == parts[parts.size - 2] } }
        if (r.method != "GET" || sub == null) return Res(404, """{"detail":"subscription not found"}""")
        if (parts.last() == "info") return ok("response" to mapOf("isFound" to true, "user" to mapOf(
            "userStatus" to if (sub.active) "ACTIVE" else "EXPIRED", "expiresAt" to sub.end.toString())))
        if (parts.last() != "json") return Res(404, """{"detail":"Not Found"}""")
        val hwid = r.headers["x-hwid"]
        if (hwid != null && sub.active && hwid !in sub.devices && sub.devices.size < sub.deviceLimit) {
            sub.devices[hwid] = mapOf("hwid" to hwid, "platform" to r.headers["x-device-os"], "device_model" to r.headers["x-device-model"],
                "local_name" to r.headers["x-device-model"], "os_version" to r.headers["x-ver-os"], "created_at" to Instant.now().toString())
        }
        val stub = when {
            !sub.active -> "Подписка закончилась"
            hwid == null -> "Устройство не поддерживается"
            hwid !in sub.devices -> "Лимит устройств: ${sub.deviceLimit}"
            else -> null
        }
        val body = if (stub != null) listOf(mapOf("remarks" to stub, "outbounds" to listOf(mapOf("tag" to "direct", "protocol" to "freedom"))))
            else LOCATIONS.mapIndexed { i, (name, _) -> config(sub, name, if (i % 2 == 0) "vless" else "trojan") }
        val announce = "Трафик обхода белых списков: 0 из ${BYPASS_GB.toInt()} ГБ"
        return Res(200, js(body).toString(), headers = mapOf(
            "subscription-userinfo" to "upload=0; download=0; total=${BYPASS_GB.toLong() shl 30}; expire=${sub.end.epochSecond}",
            "announce" to "base64:" + Base64.getEncoder().encodeToString(announce.toByteArray()),
            "profile-title" to "Stand-in", "profile-update-interval" to "12",
        ))
    }

    /** An Xray client config whose proxy points at this machine (proxyAddress:proxyPort). */
    private fun config(sub: Sub, remarks: String, protocol: String): Map<String, Any?> {
        val user = UUID.nameUUIDFromBytes(sub.token.toByteArray()).toString()
        val server = if (protocol == "vless") mapOf("vnext" to listOf(mapOf("address" to proxyAddress, "port" to proxyPort,
            "users" to listOf(mapOf("id" to user, "encryption" to "none", "flow" to "xtls-rprx-vision")))))
            else mapOf("servers" to listOf(mapOf("address" to proxyAddress, "port" to proxyPort, "password" to user)))
        return mapOf("remarks" to remarks, "outbounds" to listOf(
            mapOf("tag" to "proxy", "protocol" to protocol, "settings" to server, "streamSettings" to mapOf("network" to "tcp",
                "security" to "tls", "tlsSettings" to mapOf("serverName" to "primary.example", "fingerprint" to "chrome"))),
            mapOf("tag" to "direct", "protocol" to "freedom"),
            mapOf("tag" to "block", "protocol" to "blackhole"),
        ), "routing" to mapOf("domainStrategy" to "AsIs", "rules" to listOf(mapOf("type" to "field", "ip" to listOf("geoip:private"), "outboundTag" to "direct"))))
    }

    /** Where the configs' proxy outbounds point; the server's own address by default. */
    var proxyAddress = "127.0.0.1"
    var proxyPort = 0
        get() = if (field == 0) server.port else field

    // ---- Telegram and Google sign-in ------------------------------------------------------

    @Synchronized fun telegram(r: Req): Res = try {
        when (r.path) {
            "/crossapp", "/auth" -> {
                val q = r.query
                val code = token(24)
                grants[code] = mapOf("nonce" to q["nonce"].orEmpty(), "challenge" to q["code_challenge"].orEmpty(),
                    "client" to q["client_id"].orEmpty(), "redirect" to q["redirect_uri"].orEmpty())
                val back = q["redirect_uri"].orEmpty() + "?state=${enc(q["state"].orEmpty())}&code=$code"
                if (r.path == "/auth") Res(302, "", "text/plain", mapOf("Location" to back))
                else ok("url" to "tg://oauth?token=$code&state=${enc(q["state"].orEmpty())}")
            }
            "/token" -> {
                val f = Req.form(r.body)
                val g = grants.remove(f["code"].orEmpty()) ?: fail(400, "invalid_grant")
                if (s256(f["code_verifier"].orEmpty()) != g["challenge"] || f["redirect_uri"] != g["redirect"]) fail(400, "invalid_grant")
                ok("id_token" to jwt(g["client"].orEmpty(), g["nonce"].orEmpty()), "token_type" to "Bearer")
            }
            else -> Res(404, """{"error":"not found"}""")
        }
    } catch (h: Halt) {
        h.res
    }

    /** Google's authorize page and the cabinet's redirect page: each forwards at once. */
    @Synchronized fun googlePage(r: Req): Res {
        val state = r.query["state"].orEmpty()
        val g = grants[state] ?: return Res(400, "unknown state", "text/plain")
        // Issues a code for any client_id and redirects to whatever redirect_uri the query gives,
        // unlike Google, which answers only for a registered client and one of its registered
        // redirect URIs.
        val location = if (r.host == "accounts.google.com") {
            grants[state] = g + ("code" to token(24))
            "${r.query["redirect_uri"]}?state=$state&code=${grants[state]!!["code"]}"
        } else "rumi-android-login://google?state=$state&code=${enc(r.query["code"].orEmpty())}"
        return Res(302, "", "text/plain", mapOf("Location" to location))
    }

    /** The Telegram user who confirms at the stand-in's sign-in page. */
    var telegramUser = TELEGRAM_USER

    /** Seconds from now at which the id_token becomes valid (`nbf`); null leaves the optional claim out. */
    var telegramNotBefore: Long? = null

    private fun jwt(client: String, nonce: String): String {
        val now = Instant.now().epochSecond
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val head = b64.encodeToString(js(mapOf("alg" to "RS256", "kid" to "stand-in", "typ" to "JWT")).toString().toByteArray())
        val claims = b64.encodeToString(js(mapOf("iss" to "https://oauth.telegram.org", "aud" to client, "sub" to "$telegramUser",
            "id" to telegramUser, "iat" to now, "exp" to now + 600, "nonce" to nonce,
            "name" to "Stand-in User", "preferred_username" to "standin_user") + listOfNotNull(telegramNotBefore?.let { "nbf" to now + it })).toString().toByteArray())
        val sig = Signature.getInstance("SHA256withRSA").apply { initSign(jwtKeys.private); update("$head.$claims".toByteArray()) }.sign()
        return "$head.$claims.${b64.encodeToString(sig)}"
    }

    /** The Telegram account: from a verified id_token in [b], or the bot flow's stand-in user. */
    private fun telegramAccount(b: JsonObject?): Account {
        var tgId = TELEGRAM_USER
        if (b != null) {
            val parts = b.s("id_token").orEmpty().split('.')
            val valid = parts.size == 3 && runCatching {
                Signature.getInstance("SHA256withRSA").apply { initVerify(jwtKeys.public); update("${parts[0]}.${parts[1]}".toByteArray()) }
                    .verify(Base64.getUrlDecoder().decode(parts[2]))
            }.getOrDefault(false)
            val claims = if (valid) Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject else fail(401, "invalid id_token")
            if (claims.s("iss") != "https://oauth.telegram.org" || ((claims["exp"] as? JsonPrimitive)?.longOrNull ?: 0) < Instant.now().epochSecond) {
                fail(401, "invalid id_token")
            }
            tgId = claims.s("sub")?.toLongOrNull() ?: fail(401, "invalid id_token")
        }
        return accounts.firstOrNull { it.telegramId == tgId } ?: run {
            if (b != null) needDocuments(b.list("accepted_legal_documents"))
            Account(nextId++, null, tgId, "Stand-in User", "telegram").also { accounts += it }
        }
    }

    // ---- helpers --------------------------------------------------------------------------

    private fun bearer(r: Req): Account {
        val s = sessions[r.headers["authorization"].orEmpty().removePrefix("Bearer ")]
            ?.takeIf { it.access == r.headers["authorization"]?.removePrefix("Bearer ") } ?: fail(401, "Could not validate credentials")
        if (s.accessEnd.isBefore(Instant.now())) fail(401, "token expired")
        return s.account
    }

    private fun authBody(a: Account): Map<String, Any?> {
        val s = Session(a, token(32), token(48), Instant.now().plusSeconds(accessSeconds))
        sessions[s.access] = s; sessions[s.refresh] = s
        return linkedMapOf("access_token" to s.access, "refresh_token" to s.refresh, "token_type" to "bearer",
            "expires_in" to accessSeconds, "user" to user(a))
    }

    private fun issue(a: Account) = ok(authBody(a))

    private fun user(a: Account) = mapOf("id" to a.id, "telegram_id" to a.telegramId, "username" to a.telegramId?.let { "standin_user" },
        "first_name" to a.name, "email" to a.email, "auth_type" to a.authType, "referral_code" to a.referralCode)

    private fun dto(s: Sub): Map<String, Any?> {
        val left = ChronoUnit.HOURS.between(Instant.now(), s.end).coerceAtLeast(0)
        return mapOf("id" to s.id, "status" to if (s.active) (if (s.trial) "trial" else "active") else "expired",
            "is_trial" to s.trial, "start_date" to s.start.toString(), "end_date" to s.end.toString(), "days_left" to left / 24,
            "hours_left" to left, "device_limit" to s.deviceLimit, "subscription_url" to s.url, "is_active" to s.active,
            "is_expired" to !s.active, "tariff_name" to if (s.trial) "Пробный период" else "Standard", "autopay_enabled" to false,
            "servers" to LOCATIONS.map { (name, cc) -> mapOf("uuid" to UUID.nameUUIDFromBytes(name.toByteArray()).toString(), "name" to name, "country_code" to cc) })
    }

    private fun grant(a: Account, days: Int, trial: Boolean, limit: Int) {
        val s = a.sub ?: Sub(nextId++, token(18), Instant.now(), trial, limit).also { a.sub = it }
        s.end = maxOf(s.end, Instant.now()).plus(days.toLong(), ChronoUnit.DAYS)
        s.trial = trial; s.deviceLimit = maxOf(if (trial) 0 else s.deviceLimit, limit)
    }

    private fun trialRefusal(a: Account) = when {
        a.trialUsed -> "trial already used"
        a.sub?.active == true -> "you already have an active subscription"
        else -> null
    }

    private fun needDocuments(accepted: List<String>) {
        val missing = requiredDocuments.filter { it !in accepted }
        if (missing.isNotEmpty()) throw Halt(Res(428, js(mapOf("detail" to mapOf(
            "message" to "legal documents must be accepted", "missing" to missing))).toString()))
    }

    private fun body(r: Req): JsonObject = if (r.body.isBlank() || r.headers["content-type"]?.contains("json") != true) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(r.body).jsonObject }.getOrElse { fail(422, "body must be a JSON object") }

    private fun fail(status: Int, detail: String): Nothing = throw Halt(Res(status, js(mapOf("detail" to detail)).toString()))
    private fun ok(vararg pairs: Pair<String, Any?>) = ok(linkedMapOf(*pairs))
    private fun ok(map: Map<String, Any?>) = Res(200, js(map).toString())
    private fun token(bytes: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
    private fun s256(v: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(v.toByteArray()))
    private fun enc(v: String) = java.net.URLEncoder.encode(v, "UTF-8").replace("+", "%20")
    private fun rub(kopeks: Long) = "${kopeks / 100} ₽"
    private fun JsonObject.s(name: String) = (this[name] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.list(name: String) = (this[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    private fun js(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
        is List<*> -> JsonArray(v.map(::js))
        else -> JsonPrimitive(v.toString())
    }

    companion object {
        const val TRIAL_DAYS = 3
        const val TRIAL_DEVICES = 2
        const val MAX_DEVICES = 10
        const val DEVICE_KOPEKS = 10000L
        const val BYPASS_GB = 10.0
        const val BOT = "standin_vpn_bot"
        const val TELEGRAM_CLIENT = "YOUR_TELEGRAM_OIDC_CLIENT_ID"
        const val TELEGRAM_USER = 700001L
        const val GOOGLE_EMAIL = "google.user@example.com"
        const val GOOGLE_REDIRECT = "https://vpn.example/cabinet/auth/oauth/callback"
        val TRIBUTE_CENTS = mapOf(30 to 399, 90 to 1099, 180 to 2099, 360 to 3999)
        val LOCATIONS = listOf("🇳🇱 Amsterdam" to "NL", "🇩🇪 Frankfurt" to "DE", "🇫🇮 Helsinki" to "FI")
    }
}
