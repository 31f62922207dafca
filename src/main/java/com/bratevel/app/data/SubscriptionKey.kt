package com.bratevel.app.data

import java.net.URI
import java.net.URLDecoder
import java.util.Base64

object SubscriptionKey {
    val HOSTS = listOf("primary.example", "cfg.mirror.example")
    val LEGACY_HOSTS = listOf("sub.legacy-a.example", "sub.legacy-b.example", "sub2.legacy-b.example")
    private val RETIRED_HOSTS = listOf("sub.legacy-b.example", "sub2.legacy-b.example")
    val ACCEPTED_HOSTS = HOSTS + LEGACY_HOSTS
    private const val DEFAULT_BASE = "https://primary.example/cdn/"
    private val TOKEN = Regex("[A-Za-z0-9_-]{16,128}")
    private val PATH = Regex("^/([A-Za-z0-9_-]{1,32})/([A-Za-z0-9_-]{16,128})/?$")
    private val PROTECTED_PATH = Regex("^/p/v1/([A-Za-z0-9_-]{16,128})/?$")
    private val URL_IN_TEXT = Regex("(https://[^\\s<>\"']+|rumi://[^\\s<>\"']+|happ://add/[^\\s<>\"']+)")

    const val EMPTY = "Вставьте ссылку подписки из Telegram или с сайта RUMI."
    const val NOT_RUMI = "Это не похоже на ссылку RUMI. Возьмите её в боте или личном кабинете."
    const val UNREADABLE = "Не удалось прочитать ссылку. Скопируйте её ещё раз."
    const val TOO_LONG = "Ссылка слишком длинная. Скопируйте её ещё раз."

    private fun MatchResult.trimMatchValue(): String = value.trimEnd('.', ',', ')', ';')

    sealed interface Parsed {
        data class Key(val url: String) : Parsed
        data class Login(val token: String) : Parsed
        data class Invalid(val message: String) : Parsed
    }

    /**
     * Returns the decoded first url= value only for an https link on an accepted host with no port
     * and no user info, whose path is /auto with or without a trailing slash. Any other input, or
     * any parse error, gives null.
     */
    fun autoPageTarget(u: String): String? {
        return try {
            val x = URI(u)
            if (x.scheme?.lowercase() != "https") return null
            val h = x.host?.lowercase()
            if (h !in ACCEPTED_HOSTS || x.port != -1 || x.rawUserInfo != null) return null
            val p = x.rawPath.orEmpty().trimEnd('/')
            if (p != "/auto") return null
            val q = x.rawQuery ?: return null
            val raw = q.split(*charArrayOf('&')).firstOrNull { it.startsWith("url=") } ?: return null
            URLDecoder.decode(raw.substring(4), "UTF-8").trim().ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Lists the candidate URLs: the input itself unless its host is retired, then the same raw
     * path on each HOSTS entry other than the input's host. For example, a key on
     * sub.legacy-b.example yields both HOSTS entries but not itself. Unparseable input comes back
     * alone.
     */
    fun mirrors(u: String): List<String> {
        val x: URI
        try {
            x = URI(u)
        } catch (_: Exception) {
            return listOf(u)
        }
        // Protected paths are never mirrored.
        if (x.host == "primary.example" && PROTECTED_PATH.matches(x.rawPath.orEmpty())) return listOf(u)
        return buildList {
            if (RETIRED_HOSTS.none { it == x.host }) add(u)
            HOSTS
                .filter { it != x.host }
                .forEach { add("https://$it${x.rawPath}") }
        }
    }

    fun parse(raw: String?): Parsed {
        val input = raw?.trim().orEmpty()
        if (input.isEmpty()) return Parsed.Invalid(EMPTY)
        if (input.length > 4096) return Parsed.Invalid(TOO_LONG)

        // Link embedded in surrounding text: take the first one that parses.
        if (input.any { it.code > 127 }) {
            URL_IN_TEXT
                .findAll(input)
                .map { it.trimMatchValue() }
                .firstOrNull { it != input && parse(it) !is Parsed.Invalid }
                ?.let { return parse(it) }
            return Parsed.Invalid(NOT_RUMI)
        }

        if (input.startsWith("rumi://login", ignoreCase = true)) {
            // The token is read from the raw, undecoded query.
            val t = try {
                URI(input)
                    .rawQuery
                    ?.split(*charArrayOf('&'))
                    ?.firstOrNull { it.startsWith("t=") }
                    ?.substring(2)
            } catch (_: Exception) {
                null
            }
            // The token must be 16 to 128 URL-safe characters.
            return if (t != null && TOKEN.matches(t)) Parsed.Login(t)
            else Parsed.Invalid(UNREADABLE)
        }

        var n = input
        if (input.startsWith("rumi://key/", ignoreCase = true)) {
            try {
                // The payload is URL-safe Base64. The trailing slash and padding are dropped
                // before decoding, and the decoded text is then validated as an ordinary URL
                // below.
                val enc = input.substring("rumi://key/".length).trimEnd('/')
                n = String(
                    Base64.getUrlDecoder().decode(enc.trimEnd('=')),
                    Charsets.UTF_8,
                ).trim()
            } catch (_: Exception) {
                return Parsed.Invalid(UNREADABLE)
            }
        } else {
            val target = autoPageTarget(input)
            if (target != null) {
                // Nested wrappers must not be followed recursively.
                if (autoPageTarget(target) != null) return Parsed.Invalid(NOT_RUMI)
                // The unwrapped target is parsed once; a second wrapper was already rejected
                // above.
                return parse(target)
            }
            if (input.startsWith("happ://add/", ignoreCase = true)) {
                try {
                    n = URLDecoder.decode(input.substring("happ://add/".length), "UTF-8").trim()
                } catch (_: Exception) {
                    return Parsed.Invalid(UNREADABLE)
                }
            } else if (TOKEN.matches(input)) {
                n = DEFAULT_BASE + input
            }
        }

        return try {
            val x = URI(n)
            val path = x.rawPath.orEmpty()
            val match = PATH.find(path)
            val isProtectedHost = x.host?.lowercase() == "primary.example"
            val protectedMatch = if (isProtectedHost) PROTECTED_PATH.find(path) else null
            // Every condition must pass. A path that matches neither pattern is rejected, as is
            // anything else listed here.
            if (
                x.scheme?.lowercase() != "https" ||
                x.host?.lowercase() !in ACCEPTED_HOSTS ||
                x.port != -1 ||
                x.rawUserInfo != null ||
                x.rawFragment != null ||
                x.rawQuery != null ||
                (match == null && protectedMatch == null)
            ) {
                Parsed.Invalid(NOT_RUMI)
            } else if (protectedMatch != null) {
                // The protected key is rebuilt without any trailing slash.
                Parsed.Key("https://primary.example/p/v1/${protectedMatch.groupValues[1]}")
            } else {
                // The key is rebuilt from the lowercased host and the two captured segments, so
                // case and trailing-slash variants normalize to one URL.
                Parsed.Key(
                    "https://${x.host!!.lowercase()}/${match!!.groupValues[1]}/${match.groupValues[2]}",
                )
            }
        } catch (_: Exception) {
            Parsed.Invalid(NOT_RUMI)
        }
    }

    /**
     * Tokens of eight characters or fewer show only a fixed mask; longer ones show their first and
     * last four characters.
     */
    fun preview(u: String): String {
        val t = token(u)
        if (t.length <= 8) return "••••"
        return t.take(4) + "" + t.takeLast(4)
    }

    /**
     * Takes the last path segment after trailing slashes are trimmed, e.g. ".../cdn/abc/" gives
     * "abc".
     */
    fun token(u: String): String = u.trimEnd('/').substringAfterLast('/')
}
