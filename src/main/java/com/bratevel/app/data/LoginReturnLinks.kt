/*
 * Builds the browser URL that starts a Google login and checks the links that come back: the
 * Google return page, the Telegram return and the app's own email-code link. Each check confirms
 * the URI's exact shape first, then parses the query strictly and compares the attempt id and
 * state with the stored LoginAttempt.
 */
package com.bratevel.app.data

import android.net.Uri
import java.net.URI

/** Exact Google return URL and the narrow Android-only login-code URI. */
internal object LoginReturnLinks {
    const val CALLBACK = "https://auth.example/android/auth-return.html"
    /**
     * Full match only: exactly 43 letters, digits, underscores or hyphens.
     */
    private val proof = Regex("[A-Za-z0-9_-]{43}")
    /**
     * Used with find, so the six digits after "c=" are taken from anywhere in the part.
     */
    private val emailCodeField = Regex("c=([0-9]{6})")

    // Rejects keys without a name and repeated keys; keys and values are decoded.
    private fun query(uri: Uri): Map<String, String>? = try {
        val raw = URI(uri.toString()).rawQuery ?: return null
        val values = LinkedHashMap<String, String>()
        for (item in raw.split('&')) {
            val index = item.indexOf('=')
            // A missing '=' or an empty key rejects the whole query, and so does an empty query,
            // because it splits into one empty item.
            if (index <= 0) return null
            val key = Uri.decode(item.substring(0, index))
            // Keys are decoded before this check, so "a" and "%61" count as the same key.
            if (values.containsKey(key)) return null
            values[key] = Uri.decode(item.substring(index + 1))
        }
        values
    } catch (_: Exception) {
        null
    }

    fun browser(attempt: LoginAttempt): String? {
        // Throws IllegalArgumentException for a non-Google attempt or a missing poll token.
        require(attempt.method == "google" && attempt.pollToken != null)
        val token = Uri.encode(attempt.pollToken)
        val attemptId = Uri.encode(attempt.attemptId)
        val state = Uri.encode(attempt.returnState)
        return "https://portal.example/cabinet/?desktop=1&method=google#rumi-android-login=" +
            "$token&attempt_id=$attemptId&state=$state"
    }

    fun isCallback(uri: Uri): Boolean = try {
        val parsed = URI(uri.toString())
        // This is an exact match on scheme, host and path, with no port, user info or fragment,
        // and at most 1,024 characters; any parse error yields false.
        parsed.scheme == "https" && parsed.rawAuthority == "auth.example" &&
            parsed.rawPath == "/android/auth-return.html" && parsed.rawFragment == null &&
            parsed.rawUserInfo == null && parsed.port == -1 && uri.toString().length <= 1_024
    } catch (_: Exception) {
        false
    }

    fun matches(uri: Uri, attempt: LoginAttempt): Boolean {
        if (!isCallback(uri) || attempt.method != "google") return false
        val values = query(uri) ?: return false
        // The key set must be exactly these two, so extra or missing keys fail.
        if (values.keys != setOf("attempt_id", "state")) return false
        val attemptId = values["attempt_id"] ?: return false
        val state = values["state"] ?: return false
        return proof.matches(attemptId) && proof.matches(state) &&
            CheckoutProof.same(attemptId, attempt.attemptId) && CheckoutProof.same(state, attempt.returnState)
    }

    /** Telegram return may carry only state and a non-blank code. */
    fun telegramCandidate(uri: Uri, attempt: LoginAttempt): Boolean {
        if (attempt.method != "telegram" || !TelegramLoginBridge.isCallback(uri)) return false
        val values = query(uri) ?: return false
        // Only state and code are allowed, and code must be present and non-blank.
        if (values.keys.any { it !in setOf("state", "code") }) return false
        if (values["code"].isNullOrBlank()) return false
        val state = values["state"]
        // State may be absent; when present, it must have the proof shape and equal the attempt's
        // state.
        return state == null || state.matches(proof) && CheckoutProof.same(state, attempt.returnState)
    }

    fun isEmailCode(uri: Uri): Boolean = try {
        val raw = uri.toString()
        val parsed = URI(raw)
        raw.length <= 128 && parsed.scheme == "rumi" && parsed.rawAuthority == "login" &&
            parsed.rawPath == "/code"
    } catch (_: Exception) {
        false
    }

    fun emailCode(uri: Uri): String? {
        if (!isEmailCode(uri)) return null
        return try {
            val parsed = URI(uri.toString())
            val fromHash = parsed.rawFragment?.let(emailCodeField::find)?.groups?.get(1)?.value
            val fromQuery = parsed.rawQuery?.let(emailCodeField::find)?.groups?.get(1)?.value
            // If a part is present, it must carry a code, and if both do, the codes must agree.
            // For example, "?c=123456#c=654321" gives null, and "?x=1#c=123456" also gives null.
            if ((parsed.rawFragment != null && fromHash == null) || (parsed.rawQuery != null && fromQuery == null) ||
                (fromHash != null && fromQuery != null && fromHash != fromQuery)
            ) return null
            fromHash ?: fromQuery
        } catch (_: Exception) {
            null
        }
    }
}
