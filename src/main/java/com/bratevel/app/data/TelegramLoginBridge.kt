/*
 * Runs a Telegram OIDC authorization-code login with PKCE. begin creates a pending login holding
 * random state, nonce and verifier, and stores it sealed in SharedPreferences. authorizationTarget
 * builds the cross-app or plain authorization URL. claimCallback checks the returning app link,
 * moves the stored record from AUTHORIZING to EXCHANGING and hands out a one-time in-memory
 * capability. exchange uses up that capability, posts the code to the token endpoint and checks
 * the id_token's header and claims. Each step re-reads the stored record under one shared lock and
 * compares it with the caller's copy, so a replaced, expired or already-claimed login is rejected.
 */
package com.bratevel.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Coordinates PKCE, OIDC validation and single-use pending-login state. */
class TelegramLoginBridge private constructor(
    private val prefs: SharedPreferences,
    private val box: SecretBox,
    transport: OkHttpClient,
    private val now: () -> Long,
) {
    /** Creates a bridge with app SharedPreferences and the system clock. */
    constructor(context: Context, box: SecretBox, transport: OkHttpClient) : this(
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE),
        box,
        transport,
        System::currentTimeMillis,
    )

    /** Creates a bridge with an injected clock. */
    constructor(context: Context, box: SecretBox, transport: OkHttpClient, now: () -> Long) : this(
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE),
        box,
        transport,
        now,
    )

    // No redirects, retries, authenticators or cookies; short fixed timeouts.
    private val transport: OkHttpClient = transport.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .cookieJar(CookieJar.NO_COOKIES)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Copies the rumiJson configuration but forbids unknown keys and lenient syntax, so any
     * unexpected field or malformed JSON makes parsing throw; callers turn that into a failure
     * reason or a null result.
     */
    private val strictJson = Json(rumiJson) {
        ignoreUnknownKeys = false
        isLenient = false
    }
    /**
     * One-time capabilities keyed by pending state. claimCallback fills an entry, exchange removes
     * it, and begin or clear drops entries. They live only in memory, so after a process restart
     * an exchange of an earlier callback fails with ALREADY_CLAIMED.
     */
    private val claims = LinkedHashMap<String, String>()

    /** Resolves the Telegram cross-app target, falling back to the plain authorization URL. */
    suspend fun authorizationTarget(pending: PendingTelegramLogin): TelegramAuthorizationTarget {
        // Checked before any network traffic, so a login that is unknown, replaced, already
        // claimed or expired never reaches the crossapp endpoint.
        authorizing(pending)
        // The plain "auth" URL is always returned as the fallback, and it is also the target when
        // the cross-app lookup yields nothing usable.
        val fallback = authorizationUrl("auth", pending)
        // A URL is read from the top-level "url" or from result.url, and is kept only if
        // validTelegramTarget accepts it; otherwise target becomes null.
        val target = (
            try {
                val response = request(
                    Request.Builder()
                        .url(authorizationUrl("crossapp", pending))
                        .get()
                        .build(),
                )
                val json = strictJson.parseToJsonElement(response) as? JsonObject
                if (json == null) {
                    null
                } else json.string("url")
                    ?: (json["result"] as? JsonObject)?.string("url")
            } catch (failure: TelegramLoginException) {
                // Network failures reach the caller, while other login failures, such as a
                // rejected response, only drop through to the fallback URL.
                if (failure.reason == TelegramLoginFailure.NETWORK) throw failure
                null
            } catch (failure: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed by the generic catch
                // below.
                throw failure
            } catch (_: Exception) {
                // Malformed JSON or a non-object response counts as no target.
                null
            }
            )?.takeIf(::validTelegramTarget)
        // Rechecked after the suspending request, because the login may have been cleared,
        // replaced or expired while it waited.
        authorizing(pending)
        return TelegramAuthorizationTarget(target ?: fallback, fallback)
    }

    /**
     * Must hold STORE_LOCK; the stored record must equal the caller's copy field for field, still
     * be AUTHORIZING and be inside its time window, or this throws.
     */
    private fun authorizing(pending: PendingTelegramLogin) {
        synchronized(STORE_LOCK) {
            if (readLocked() != pending || pending.phase != TelegramLoginPhase.AUTHORIZING) {
                fail(TelegramLoginFailure.NO_PENDING)
            }
            if (!validTime(pending)) fail(TelegramLoginFailure.EXPIRED)
        }
    }

    /** Starts a new OIDC login and persists it sealed by the secret box. */
    fun begin(
        config: TelegramNativeConfig,
        identityAnchor: String,
        aadJson: String,
        acceptedDocuments: List<String>,
        nonceForTest: String? = null,
    ): PendingTelegramLogin = synchronized(STORE_LOCK) {
        if (!config.oidcEnabled) fail(TelegramLoginFailure.DISABLED)
        if (config.oidcClientId != CLIENT_ID) fail(TelegramLoginFailure.CONFIGURATION)
        // The anchor must be 1..256 characters and not blank; there may be at most 8 document
        // names, with no duplicates, each 1..32 lowercase letters or underscores.
        if (identityAnchor.isBlank() || identityAnchor.length > 256 ||
            acceptedDocuments.size > 8 ||
            acceptedDocuments.distinct().size != acceptedDocuments.size ||
            acceptedDocuments.any { !DOCUMENT.matches(it) }
        ) fail(TelegramLoginFailure.CONFIGURATION)
        // Only an unexpired login already in EXCHANGING blocks a new start; an expired login or
        // one still AUTHORIZING is simply overwritten.
        readLocked()?.let { if (validTime(it) && it.phase == TelegramLoginPhase.EXCHANGING) fail(TelegramLoginFailure.ALREADY_CLAIMED) }
        // An injected nonce must have the same 43-character shape that randomProof produces, or
        // readLocked would later reject the stored record.
        if (nonceForTest != null && !PROOF.matches(nonceForTest)) fail(TelegramLoginFailure.CONFIGURATION)
        // For example, createdAt 1_000_000 gives expiresAt 1_600_000, a ten-minute window that
        // readLocked insists on exactly.
        val createdAt = now()
        // The record is written before it is returned, and clearing claims voids any capability
        // handed out for an earlier login.
        return PendingTelegramLogin(
            nonce = nonceForTest ?: randomProof(),
            state = randomProof(),
            verifier = randomProof(),
            createdAt = createdAt,
            expiresAt = createdAt + TTL_MILLIS,
            identityAnchor = identityAnchor,
            keyFingerprint = fingerprint(aadJson),
            acceptedDocuments = acceptedDocuments.toList(),
        ).also { writeLocked(it); claims.clear() }
    }

    /** Removes the pending login, or only the one whose state equals the given value. */
    fun clear(state: String? = null): Boolean = synchronized(STORE_LOCK) {
        val current = readLocked()
        // With a state, only a stored login whose state matches in constant time is removed;
        // otherwise this returns false and nothing changes.
        if (state != null && (current == null || !same(current.state, state))) return false
        val removed = try {
            // commit is synchronous, and a failed or throwing write reports false.
            prefs.edit().remove(PENDING).commit()
        } catch (_: Exception) {
            false
        }
        // Capabilities are dropped only after a successful removal: all of them for a full clear,
        // just the matching one otherwise.
        if (removed) if (state == null) claims.clear() else claims.remove(state)
        removed
    }

    /** Returns the current pending login only while its absolute deadline remains valid. */
    fun pending(): PendingTelegramLogin? = synchronized(STORE_LOCK) {
        // An expired record yields null but stays stored; a record that fails readLocked's checks
        // also yields null.
        readLocked()?.takeIf(::validTime)
    }

    /** Validates the https app-link callback and claims the pending login for the exchange. */
    fun claimCallback(uri: Uri, identityAnchor: String, aadJson: String): TelegramCallback =
        synchronized(STORE_LOCK) {
            // Syntax checks on the URI come first, so a malformed callback fails with CALLBACK
            // before any stored state is consulted.
            if (!exactCallback(uri)) fail(TelegramLoginFailure.CALLBACK)
            // uniqueQuery returns null for a missing query, an unnamed pair or a repeated name,
            // and each of these fails here.
            val query = uniqueQuery(uri) ?: fail(TelegramLoginFailure.CALLBACK)
            if (query.keys.any { it !in CALLBACK_FIELDS }) fail(TelegramLoginFailure.CALLBACK)
            // A state that is present but is not a 43-character proof fails right away; an absent
            // state fails later as STATE_MISMATCH.
            val state = query["state"]?.takeIf(PROOF::matches)
            if (state == null && query.containsKey("state")) fail(TelegramLoginFailure.CALLBACK)
            val hasCode = query.containsKey("code")
            val hasError = query.containsKey("error")
            // Exactly one of code and error must be present, and error_description is allowed only
            // with error; code plus error, or neither, fails.
            if (hasCode == hasError || (!hasError && query.containsKey("error_description"))) {
                fail(TelegramLoginFailure.CALLBACK)
            }
            // The code must be 1..4096 characters drawn from letters, digits and ._~- characters.
            val code = query["code"]?.takeIf { it.length in 1..4096 && CODE.matches(it) }
                .also { if (hasCode && it == null) fail(TelegramLoginFailure.CALLBACK) }
            val error = query["error"]?.takeIf { it.matches(Regex("[a-z_]{1,64}")) }
                .also { if (hasError && it == null) fail(TelegramLoginFailure.CALLBACK) }
            query["error_description"]?.let {
                if (it.length > 512) fail(TelegramLoginFailure.CALLBACK)
            }

            // Checks on the stored login come after the URI checks, so the failure reason reflects
            // the first problem found in that order.
            val pending = readLocked() ?: fail(TelegramLoginFailure.NO_PENDING)
            if (state == null || !same(pending.state, state)) fail(TelegramLoginFailure.STATE_MISMATCH)
            if (!validTime(pending)) fail(TelegramLoginFailure.EXPIRED)
            // The callback must arrive for the same anchor and the same aadJson fingerprint that
            // begin recorded.
            if (!same(pending.identityAnchor, identityAnchor) ||
                pending.keyFingerprint != fingerprint(aadJson)
            ) fail(TelegramLoginFailure.IDENTITY_CHANGED)
            // A second callback for the same login sees EXCHANGING here and fails, so each login
            // can be claimed only once.
            if (pending.phase != TelegramLoginPhase.AUTHORIZING) fail(TelegramLoginFailure.ALREADY_CLAIMED)
            val next = pending.copy(phase = TelegramLoginPhase.EXCHANGING)
            // The phase is persisted before a provider error is thrown, so an error callback also
            // uses up the login; the exception carries the state, which clear(state) accepts.
            writeLocked(next)
            error?.let {
                throw TelegramLoginException(
                    if (it in setOf("access_denied", "cancelled")) TelegramLoginFailure.CANCELLED
                    else TelegramLoginFailure.PROVIDER_REJECTED,
                    next.state,
                )
            }
            // The capability is a fresh 43-character random value, kept in memory and returned;
            // exchange has to present it.
            val capability = randomProof()
            claims[next.state] = capability
            // code cannot be null here, because the absence of error implies that code was present
            // and passed its pattern.
            TelegramCallback(next, requireNotNull(code), capability)
        }

    /** Exchanges the authorization code for a checked id_token. */
    suspend fun exchange(callback: TelegramCallback): String {
        // The capability is compared in constant time and removed before the network call, so each
        // callback can drive at most one token request, even if that request fails.
        synchronized(STORE_LOCK) {
            currentClaim(callback)
            val active = claims[callback.pending.state]
            if (active == null || !same(active, callback.capability)) {
                fail(TelegramLoginFailure.ALREADY_CLAIMED)
            }
            claims.remove(callback.pending.state)
        }
        // The PKCE verifier goes with the code; the server can compare its SHA-256 against the
        // code_challenge sent in the authorization URL.
        val body = tokenBody(callback.code, callback.pending.verifier)
        val response = request(
            Request.Builder()
                .url("$ISSUER/token")
                .post(body)
                .build(),
        )
        val token = try {
            val json = strictJson.parseToJsonElement(response) as? JsonObject
            // The token is accepted either from "id_token" or from a string "result" field.
            json?.string("id_token") ?: json?.string("result")
                ?: fail(TelegramLoginFailure.RESPONSE)
        } catch (failure: TelegramLoginException) {
            // Rethrown so that the RESPONSE reason from the missing-token case is kept.
            throw failure
        } catch (_: Exception) {
            fail(TelegramLoginFailure.RESPONSE)
        }
        validateToken(token, callback.pending)
        // A second check after the network call: if the login was cleared, replaced or expired
        // meanwhile, this throws and the token is not returned.
        synchronized(STORE_LOCK) { currentClaim(callback) }
        return token
    }

    /**
     * Must hold STORE_LOCK; it shares the equality, EXCHANGING-phase and time checks that exchange
     * makes before and after its request.
     */
    private fun currentClaim(callback: TelegramCallback) {
        val current = readLocked() ?: fail(TelegramLoginFailure.NO_PENDING)
        if (current != callback.pending || current.phase != TelegramLoginPhase.EXCHANGING) {
            fail(TelegramLoginFailure.ALREADY_CLAIMED)
        }
        if (!validTime(current)) fail(TelegramLoginFailure.EXPIRED)
    }

    // Allows a small clock skew before creation; the expiry is absolute.
    private fun validTime(pending: PendingTelegramLogin): Boolean {
        val current = now()
        // With createdAt 1_000_000, times from 940_000 inclusive up to 1_600_000 exclusive are
        // valid.
        return current >= pending.createdAt - CLOCK_SKEW_SECONDS * 1_000L && current < pending.expiresAt
    }

    /** Sends the request only to the fixed Telegram endpoints; the response body is capped at [MAX_RESPONSE] bytes. */
    private suspend fun request(request: Request): String = suspendCancellableCoroutine { continuation ->
        val url = request.url
        // Only https to the issuer host on port 443 with path /crossapp or /token is sent;
        // anything else fails with CONFIGURATION and no call is made.
        if (url.scheme == "https" && url.host == "oauth.telegram.org" && url.port == 443 &&
            url.username.isEmpty() && url.password.isEmpty() && url.fragment == null &&
            url.encodedPath in setOf("/crossapp", "/token")
        ) {
            // A JSON Accept header and no-store are forced, and any Authorization header is
            // removed from the outgoing request.
            val call = transport.newCall(
                request.newBuilder()
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-store")
                    .removeHeader("Authorization")
                    .build(),
            )
            // Cancelling the coroutine cancels the in-flight HTTP call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(TelegramLoginException(TelegramLoginFailure.NETWORK))
                }

                override fun onResponse(call: Call, response: Response) {
                    val text = try {
                        response.use {
                            val source = it.body?.source()
                            // source.request(MAX_RESPONSE + 1) is true only if more than 65536
                            // bytes exist, so a 70000-byte body is rejected; when it returns false
                            // the whole body is already buffered. Non-2xx responses are also
                            // rejected.
                            if (!it.isSuccessful || source == null || source.request(MAX_RESPONSE + 1L)) {
                                null
                            } else {
                                source.buffer.readUtf8()
                            }
                        }
                    } catch (_: IOException) {
                        // The early return stops a second resume after this failure.
                        continuation.resumeWithException(TelegramLoginException(TelegramLoginFailure.NETWORK))
                        return
                    }
                    if (text == null) {
                        continuation.resumeWithException(TelegramLoginException(TelegramLoginFailure.RESPONSE))
                    } else {
                        continuation.resume(text)
                    }
                }
            })
        } else {
            // Fails before any network activity.
            continuation.resumeWithException(TelegramLoginException(TelegramLoginFailure.CONFIGURATION))
        }
    }

    private fun authorizationUrl(base: String, pending: PendingTelegramLogin): String {
        // The challenge is the unpadded base64url SHA-256 of the verifier, matching the S256
        // method; state and nonce come from the pending record.
        val uri = Uri.parse("$ISSUER/$base").buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "openid profile")
            .appendQueryParameter("redirect_uri", APP_LINK)
            .appendQueryParameter("state", pending.state)
            .appendQueryParameter("nonce", pending.nonce)
            .appendQueryParameter("code_challenge", challenge(pending.verifier))
            .appendQueryParameter("code_challenge_method", "S256")
        // Only the crossapp variant gets the extra android_sdk parameter.
        if (base == "crossapp") uri.appendQueryParameter("android_sdk", "1")
        return uri.build().toString()
    }

    /** Checks the id_token's structure, header and claims. */
    private fun validateToken(token: String, pending: PendingTelegramLogin) {
        // Decodes an unpadded base64url segment as UTF-8 JSON; a non-object makes the cast throw,
        // which maps to TOKEN.
        fun decode(part: String): JsonObject {
            val decoded = Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            return strictJson.parseToJsonElement(decoded.toString(Charsets.UTF_8)) as JsonObject
        }
        try {
            // The token must be at most 4096 characters and form exactly three base64url segments
            // separated by dots.
            if (token.length !in 1..4096 || !JWT.matches(token)) fail(TelegramLoginFailure.TOKEN)
            val parts = token.split('.')
            val header = decode(parts[0])
            // The header must name RS256 or ES256 and carry a non-blank string kid.
            if (header.string("alg") !in setOf("RS256", "ES256") || header.string("kid").isNullOrBlank()) {
                fail(TelegramLoginFailure.TOKEN)
            }
            val claims = decode(parts[1])
            // Requires a JSON number: "exp": 123 passes, while "exp": "123" or a missing claim
            // fails.
            fun number(name: String): Long =
                (claims[name] as? JsonPrimitive)?.takeUnless { it.isString }
                    ?.longOrNull
                    ?: fail(TelegramLoginFailure.TOKEN)
            val expires = number("exp")
            val issuedAt = number("iat")
            val nowSeconds = now() / 1_000L
            // iss and aud must be strings equal to the fixed values, so an array-valued aud fails.
            if (claims.string("iss") != ISSUER || claims.string("aud") != CLIENT_ID) fail(TelegramLoginFailure.TOKEN)
            // A missing nonce becomes an empty string, which never equals the 43-character stored
            // nonce.
            if (!same(claims.string("nonce").orEmpty(), pending.nonce)) fail(TelegramLoginFailure.TOKEN)
            // nbf is optional and treated as 0 when it is absent or not an integer.
            val notBefore = (claims["nbf"] as? JsonPrimitive)?.longOrNull ?: 0L
            // Worked example: at now 10_000 s with createdAt 9_500_000 ms, iat must lie in
            // 9_440..10_060, exp must exceed both 10_000 and iat, and nbf must be at most 10_060.
            if (notBefore > nowSeconds + CLOCK_SKEW_SECONDS || expires <= nowSeconds || issuedAt <= 0L || expires <= issuedAt ||
                issuedAt > nowSeconds + CLOCK_SKEW_SECONDS || issuedAt < pending.createdAt / 1_000L - CLOCK_SKEW_SECONDS
            ) {
                fail(TelegramLoginFailure.TOKEN)
            }
            if (claims.string("sub").isNullOrBlank()) fail(TelegramLoginFailure.TOKEN)
        } catch (failure: TelegramLoginException) {
            throw failure
        } catch (_: Exception) {
            // Any other decoding or casting error becomes TOKEN.
            fail(TelegramLoginFailure.TOKEN)
        }
    }

    /**
     * Must hold STORE_LOCK; a missing, unopenable, unparseable or inconsistent record all look
     * like no pending login.
     */
    private fun readLocked(): PendingTelegramLogin? =
        try {
            val encrypted = prefs.getString(PENDING, null) ?: return null
            val plain = box.open(encrypted) ?: return null
            val pending = strictJson.decodeFromString<PendingTelegramLogin>(plain)
            // Re-validates the decrypted record against the same rules begin enforces, plus fixed
            // client and redirect values and an exact 600_000 ms lifetime; a fingerprint may be
            // null or 64 lowercase hex characters.
            if (pending.clientId != CLIENT_ID || pending.redirectUri != APP_LINK ||
                !PROOF.matches(pending.state) || !PROOF.matches(pending.verifier) ||
                !PROOF.matches(pending.nonce) || pending.identityAnchor.isBlank() ||
                pending.identityAnchor.length > 256 || pending.createdAt <= 0 ||
                pending.expiresAt <= pending.createdAt ||
                pending.expiresAt - pending.createdAt != TTL_MILLIS ||
                pending.keyFingerprint?.matches(Regex("[0-9a-f]{64}")) == false ||
                pending.acceptedDocuments.size > 8 ||
                pending.acceptedDocuments.distinct().size != pending.acceptedDocuments.size ||
                pending.acceptedDocuments.any { !DOCUMENT.matches(it) }
            ) {
                null
            } else pending
        } catch (_: Exception) {
            null
        }

    private fun writeLocked(pending: PendingTelegramLogin) {
        try {
            val encrypted = box.seal(strictJson.encodeToString(pending))
            // If the write is not committed, removing the key keeps an older record from surviving
            // next to a failed update.
            if (!prefs.edit().putString(PENDING, encrypted).commit()) {
                prefs.edit().remove(PENDING).commit()
                fail(TelegramLoginFailure.STORAGE)
            }
        } catch (failure: TelegramLoginException) {
            throw failure
        } catch (_: Exception) {
            fail(TelegramLoginFailure.STORAGE)
        }
    }

    companion object {
        internal const val APP_LINK = "https://login.example/tglogin"
        private const val ISSUER = "https://oauth.telegram.org"
        const val CLIENT_ID = "YOUR_TELEGRAM_OIDC_CLIENT_ID"
        const val PREFERENCES = "rumi_telegram_login"
        const val PENDING = "pending"
        const val CUSTOM_CALLBACK = "example-android-login://tglogin"
        private const val TTL_MILLIS = 600_000L
        private const val CLOCK_SKEW_SECONDS = 60L
        private const val MAX_RESPONSE = 64 * 1_024

        /**
         * Held at companion level, so every instance in the process shares it, just as they share
         * the same preferences key.
         */
        private val STORE_LOCK = Any()
        /**
         * Matches the 43 characters of 32 random bytes in unpadded base64url.
         */
        private val PROOF = "[A-Za-z0-9_-]{43}".toRegex()
        private val CODE = "[A-Za-z0-9._~-]+".toRegex()
        private val DOCUMENT = "[a-z_]{1,32}".toRegex()
        private val JWT = "[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+".toRegex()
        private val CALLBACK_FIELDS = setOf("state", "code", "error", "error_description")
        private val random = SecureRandom()

        private fun fail(reason: TelegramLoginFailure): Nothing =
            throw TelegramLoginException(reason)

        /**
         * Public entry point that lets callers route an incoming URI without claiming anything.
         */
        fun isCallback(uri: Uri): Boolean = exactCallback(uri)

        internal fun tokenBody(code: String, verifier: String): RequestBody = SingleUseAuthBody(
            FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("client_id", CLIENT_ID)
                .add("code", code)
                .add("redirect_uri", APP_LINK)
                .add("code_verifier", verifier)
                .build(),
        )

        /**
         * Requires the exact https callback with no port, user info or fragment, and at most 8192
         * characters; any parse error yields false.
         */
        private fun exactCallback(uri: Uri): Boolean = runCatching {
            val url = URI(uri.toString())
            uri.toString().length <= 8 * 1_024 && url.scheme == "https" &&
                url.rawAuthority == "login.example" &&
                url.rawPath == "/tglogin" &&
                url.port == -1 && url.rawUserInfo == null && url.rawFragment == null
        }.getOrDefault(false)

        /**
         * Splits the raw query on '&' and decodes each name and value; "a=1&a=2", "=x" or a bare
         * "code" makes the whole result null, while an empty value such as "state=" is kept.
         */
        private fun uniqueQuery(uri: Uri): Map<String, String>? = runCatching {
            val raw = URI(uri.toString()).rawQuery ?: return null
            val result = LinkedHashMap<String, String>()
            raw.split('&').forEach { pair ->
                val separator = pair.indexOf('=')
                if (separator <= 0) return null
                val name = Uri.decode(pair.substring(0, separator))
                if (result.containsKey(name)) return null
                result[name] = Uri.decode(pair.substring(separator + 1))
            }
            result
        }.getOrNull()

        /**
         * 32 bytes from SecureRandom encode to exactly 43 URL-safe characters, matching PROOF.
         */
        private fun randomProof(): String = ByteArray(32).also(random::nextBytes)
            .let { Base64.encodeToString(it, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE) }

        private fun challenge(verifier: String): String = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE,
        )

        /**
         * Compares in constant time over the UTF-8 bytes; strings of different lengths are
         * unequal.
         */
        private fun same(a: String, b: String): Boolean = MessageDigest.isEqual(
            a.toByteArray(Charsets.UTF_8),
            b.toByteArray(Charsets.UTF_8),
        )

        /**
         * Lowercase hex SHA-256, always 64 characters; a null input gives null.
         */
        private fun fingerprint(value: String?): String? = value?.let {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
        }

        /**
         * Yields content only for string primitives; numbers, booleans, JSON null, arrays and
         * objects give null.
         */
        private fun JsonObject.string(name: String): String? =
            (this[name] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull

        /**
         * Accepts only tg links with authority oauth or passport, an empty or "/" path, no port,
         * user info or fragment, and no query parameter named after a token or secret.
         */
        private fun validTelegramTarget(value: String): Boolean = runCatching {
            val url = URI(value)
            value.length <= 8 * 1_024 && url.scheme == "tg" &&
                url.rawAuthority in setOf("oauth", "passport") &&
                (url.rawPath ?: "") in setOf("", "/") && url.port == -1 &&
                url.rawUserInfo == null && url.rawFragment == null &&
                Uri.parse(value).queryParameterNames.none {
                    it in setOf("access_token", "id_token", "client_secret", "code_verifier", "bot_token")
                }
        }.getOrDefault(false)
    }
}
