/*
 * Supplies stateless helpers for the checkout flow: SHA-256 challenges and key fingerprints,
 * random nonces from one shared SecureRandom, constant-time comparison, expiry parsing and a
 * strict check of the browser URL.
 */
package com.bratevel.app.data

import android.net.Uri
import android.util.Base64
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant

internal object CheckoutProof {
    private val random = SecureRandom()

    private fun encode(value: ByteArray): String =
        Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Returns the unpadded Base64url SHA-256 of the ASCII verifier, matching the PKCE S256 shape.
     */
    fun challenge(verifier: String): String =
        encode(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /**
     * A malformed ISO-8601 timestamp surfaces as an ApiException with code 502 instead of a parse
     * error.
     */
    fun expiry(expiresAt: String): Long = try {
        Instant.parse(expiresAt).toEpochMilli()
    } catch (exc: Exception) {
        throw ApiException(502, "Не удалось проверить срок оформления")
    }

    fun keyFingerprint(publicKeyUrlsafe: String?): String? = publicKeyUrlsafe?.let {
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * 32 random bytes encode to 43 Base64url characters without padding.
     */
    fun nonce(): String = ByteArray(32).also(random::nextBytes).let(::encode)

    /**
     * MessageDigest.isEqual compares without exiting early, and unequal lengths give false.
     */
    fun same(first: String, second: String): Boolean =
        MessageDigest.isEqual(first.toByteArray(Charsets.UTF_8), second.toByteArray(Charsets.UTF_8))

    /**
     * Accepts only https URLs on checkout.example at /android/checkout/ with no query, whose
     * fragment holds exactly a flow_id equal to flowId and a valid bootstrap token; any parse
     * failure gives false.
     */
    fun validBrowserUrl(url: String, flowId: String): Boolean = try {
        val uri = URI(url)
        uri.scheme == "https" &&
            uri.host == "checkout.example" &&
            uri.rawUserInfo == null &&
            uri.port == -1 &&
            uri.rawPath == "/android/checkout/" &&
            uri.rawQuery == null &&
            // The fragment carries the parameters; parse it as a query of a dummy URL.
            Uri.parse("https://local.invalid/?${uri.rawFragment}").let {
                it.getQueryParameters("flow_id") == listOf(flowId) &&
                    it.getQueryParameters("bootstrap").firstOrNull()
                        ?.takeIf(Regex("[A-Za-z0-9_-]{16,256}")::matches) != null &&
                    it.queryParameterNames == setOf("flow_id", "bootstrap")
            }
    } catch (e: Exception) {
        false
    }
}
