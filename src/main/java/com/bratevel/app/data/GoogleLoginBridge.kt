/*
 * Checks a Google OAuth authorization that uses PKCE before the app opens it, and keeps one
 * encrypted pending login in private preferences. Later it matches the app callback against that
 * record. begin validates the attempt, the verifier and every authorize-URL parameter, then writes
 * the record. claim parses the callback, reads the record back and confirms it is unexpired and
 * belongs to the same attempt, identity and key. It then either clears the record on an error
 * reply or marks it as exchanging and returns the code. Calls that touch the stored record hold
 * one lock shared by every instance.
 */
package com.bratevel.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom

import kotlinx.serialization.json.Json

class GoogleLoginBridge(context: Context, private val box: SecretBox) {
    private val prefs: SharedPreferences = context.getSharedPreferences("rumi_google_login", Context.MODE_PRIVATE)
    /**
     * With unknown keys not ignored, a stored record carrying unexpected fields fails to decode,
     * and read turns that failure into null.
     */
    private val json = Json {
        ignoreUnknownKeys = false
        explicitNulls = true
    }

    fun begin(
        attempt: LoginAttempt,
        verifier: String,
        authorization: GoogleAuthorization
    ): PendingGoogleLogin = synchronized(lock) {
        // The verifier must be 43 URL-safe characters, which is exactly what verifier() produces
        // from 32 random bytes.
        require(attempt.method == "google" && PROOF.matches(verifier))
        require(
            authorization.mode == "rumi_google_native_v1" &&
                authorization.appCallbackUri == CALLBACK &&
                STATE.matches(authorization.state) &&
                authorization.expiresIn in 1..300
        )
        val url = Uri.parse(authorization.authorizeUrl)
        // The java.net.URI constructor throws on malformed input, so a bad URL makes begin fail
        // instead of passing the checks below.
        val parsed = URI(authorization.authorizeUrl)
        // query returns null on a repeated key, so a second state or redirect_uri cannot slip past
        // the equality checks.
        val query = query(url) ?: error("Некорректная ссылка Google")
        require(
            authorization.authorizeUrl.length <= 8192 &&
                parsed.scheme == "https" &&
                parsed.rawAuthority == "accounts.google.com" &&
                parsed.rawPath == "/o/oauth2/v2/auth" &&
                parsed.rawFragment == null
        )
        // The scope is compared as a set, so "profile email openid" passes, and so does a repeated
        // "openid". A missing scope gives null and fails.
        val scope = query["scope"]?.split(' ')?.toSet()
        require(
            query["state"] == authorization.state &&
                query["code_challenge"] == challenge(verifier) &&
                query["code_challenge_method"] == "S256" &&
                query["response_type"] == "code" &&
                query["redirect_uri"] == REDIRECT &&
                query["nonce"]?.matches(PROOF) == true &&
                query["client_id"]?.matches(Regex(CLIENT)) == true &&
                scope == setOf("openid", "email", "profile") &&
                query.keys.none { it in setOf("client_secret", "code_verifier", "access_token", "id_token") }
        )
        val now = System.currentTimeMillis()
        // The expiry is the earlier of the attempt's expiry and the server window. For example,
        // expiresIn 300 gives now + 300000 ms unless the attempt ends sooner.
        PendingGoogleLogin(
            attempt.attemptId, authorization.state, verifier, attempt.identityAnchor,
            attempt.keyFingerprint, now,
            minOf(attempt.expiresAt, now + authorization.expiresIn * 1000)
        ).also(::write)
    }

    fun claim(
        uri: Uri,
        attempt: LoginAttempt,
        identityAnchor: String,
        key: String?
    ): GoogleCallback = synchronized(lock) {
        require(isCallback(uri))
        val query = query(uri) ?: error("Некорректный ответ Google")
        // Any parameter other than state, code or error rejects the callback.
        require(query.keys.all { it in setOf("state", "code", "error") })
        val pending = read() ?: error(
            "Начните вход через Google в приложении"
        )
        val now = System.currentTimeMillis()
        require(
            !pending.exchanging &&
                pending.createdAt <= now &&
                now < pending.expiresAt &&
                pending.attemptId == attempt.attemptId &&
                attempt.method == "google" &&
                pending.identityAnchor == identityAnchor &&
                pending.keyFingerprint == CheckoutProof.keyFingerprint(key) &&
                query["state"]?.let { CheckoutProof.same(it, pending.state) } == true &&
                setOf("code", "error").count { query[it] != null } == 1
        )
        if (query["error"] != null) {
            // The record is cleared only if it still holds this state, and check throws if the
            // removal does not commit.
            check(clear(pending.state))
            throw ApiException(400, "Вход через Google отменён")
        }
        val code = query["code"].orEmpty()
        // The code must be 1 to 2048 printable ASCII characters, with no spaces.
        require(code.length in 1..2048 && code.all { it.code in 33..126 })
        val exchanging = pending.copy(exchanging = true)
        // The flag is persisted before the code is returned, so a later claim on the same record
        // is refused.
        write(exchanging)
        GoogleCallback(exchanging, code)
    }

    fun verifier(): String = Base64.encodeToString(
        ByteArray(32).also(SecureRandom()::nextBytes),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    )

    fun challenge(verifier: String): String = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    )

    fun pending(): PendingGoogleLogin? = synchronized(lock) {
        // An expired record is hidden from the caller but is not removed.
        read()?.takeIf { System.currentTimeMillis() < it.expiresAt }
    }

    fun clear(state: String? = null): Boolean = synchronized(lock) {
        // When a state is given, a record holding a different state, or one that cannot be read,
        // is left alone and false is returned.
        if (state != null && read()?.state != state) false
        else prefs.edit().remove(PENDING).commit()
    }

    /**
     * A failure to open or decode, or any failed field check, gives null, which callers treat as
     * no pending login.
     */
    private fun read(): PendingGoogleLogin? = try {
        prefs.getString(PENDING, null)?.let(box::open)?.let {
            json.decodeFromString(PendingGoogleLogin.serializer(), it).takeIf { value ->
                value.attemptId.matches(PROOF) &&
                    value.state.matches(STATE) &&
                    value.verifier.matches(PROOF) &&
                    !value.identityAnchor.isBlank() && value.identityAnchor.length <= 256 &&
                    value.createdAt > 0 && value.expiresAt > value.createdAt &&
                    value.expiresAt - value.createdAt <= 300_000 &&
                    (value.keyFingerprint == null || value.keyFingerprint.matches(SHA))
            }
        }
    } catch (_: Exception) {
        null
    }

    private fun write(value: PendingGoogleLogin) {
        // commit writes synchronously, and a false result becomes an IllegalStateException.
        check(prefs.edit().putString(PENDING, box.seal(json.encodeToString(PendingGoogleLogin.serializer(), value))).commit()) {
            "Не удалось сохранить вход через Google"
        }
    }

    companion object {
        const val REDIRECT = "https://vpn.example/cabinet/auth/oauth/callback"
        const val CALLBACK = "rumi-android-login://google"
        private const val PENDING = "pending"
        private const val CLIENT = "[A-Za-z0-9_-]{1,200}\\.apps\\.googleusercontent\\.com"
        /**
         * The lock lives in the companion object, so separate instances still serialize access to
         * the same preferences file.
         */
        private val lock = Any()
        private val PROOF = Regex("[A-Za-z0-9_-]{43}")
        private val SHA = Regex("[0-9a-f]{64}")
        private val STATE = Regex("[A-Za-z0-9_-]{32,128}")

        fun isCallback(uri: Uri): Boolean = try {
            val parsed = URI(uri.toString())
            uri.toString().length <= 8192 &&
                parsed.scheme == "rumi-android-login" &&
                parsed.rawAuthority == "google" &&
                parsed.rawPath.orEmpty().isEmpty() &&
                parsed.rawFragment.isNullOrEmpty()
        } catch (_: Exception) {
            false
        }

        // Parses the raw query; null when it is missing, malformed or repeats a key.
        private fun query(uri: Uri): Map<String, String>? = try {
            val parsed = URI(uri.toString())
            val values = linkedMapOf<String, String>()
            val raw = parsed.rawQuery ?: return null
            for (pair in raw.split('&')) {
                val separator = pair.indexOf('=')
                // A pair with no '=' or with an empty key rejects the whole query. An empty query
                // string splits into one empty pair and is also rejected.
                if (separator <= 0) return null
                val key = Uri.decode(pair.substring(0, separator))
                if (values.containsKey(key)) return null
                // URLDecoder turns '+' into a space, so scope=openid+email+profile decodes to
                // "openid email profile".
                values[key] = URLDecoder.decode(pair.substring(separator + 1), "UTF-8")
            }
            values
        } catch (_: Exception) {
            null
        }
    }
}
