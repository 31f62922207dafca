/*
 * Turns user-typed domains or links into lowercase ASCII host names and rejects anything else with
 * an IllegalArgumentException whose message is shown to the user. canonicalRules and expanded both
 * pass every entry through normalize and enforce the MAX cap. expanded also turns the stored
 * wildberries.ru entry into the fixed WB domain list.
 */
package com.bratevel.app.vpn

import java.net.IDN
import java.net.URI
import java.util.TreeMap

object DirectSites {

    /**
     * The cap is checked on the raw input size before normalization, so duplicate spellings of one
     * host still count toward it.
     */
    const val MAX = 50

    // wildberries.ru is stored as one site and expanded into the WB domains by expanded().
    val DEFAULTS: Set<String> = setOf("wildberries.ru")

    private val WB = listOf(
        "wildberries.ru", "wb.ru", "rwb.ru", "wb-basket.ru", "wbbasket.ru",
        "wbbasket.pro", "wbcontent.net", "wbstatic.net", "wb-cloud.ru",
        "wildberries.by", "wildberries.kz",
    )

    fun canonicalRules(input: Map<String, Boolean>): Map<String, Boolean> {
        if (input.size > MAX) throw IllegalArgumentException("Можно добавить до 50 сайтов")
        val result = linkedMapOf<String, Boolean>()
        input.forEach { (raw, allow) ->
            val value = normalize(raw)
            if (result.containsKey(value) && result[value] != allow) {
                throw IllegalArgumentException("У сайта не может быть двух разных состояний")
            }
            result[value] = allow
        }
        return TreeMap(result)
    }

    fun normalize(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty() || trimmed.length > 2048 || trimmed.any { it.isWhitespace() || it.isISOControl() } || '\\' in trimmed) {
            throw IllegalArgumentException("Введите домен или ссылку сайта")
        }
        // Bare input gets an https scheme so URI parses it as an authority rather than a path, so
        // "example.com/a" yields host "example.com".
        val raw = if (Regex("^[A-Za-z][A-Za-z0-9+.-]*://").containsMatchIn(trimmed)) trimmed else "https://$trimmed"
        val uri = try {
            URI(raw)
        } catch (e: Exception) {
            throw IllegalArgumentException("Проверьте адрес сайта")
        }
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.rawUserInfo != null ||
            uri.port != -1) throw IllegalArgumentException("Нужна обычная ссылка без логина и порта")
        val authority = uri.rawAuthority ?: throw IllegalArgumentException("Проверьте домен сайта")
        // ':' also catches IPv6 literals, and '%' catches percent-encoded hosts.
        if (authority.any { it == ':' || it == '@' || it == '%' }) throw IllegalArgumentException("Введите домен, а не IP-адрес")
        val host = try {
            // Trimming dots makes "example.com." equal to "example.com", and Unicode names come
            // back in punycode "xn--" form.
            IDN.toASCII(authority.trim('.'), IDN.USE_STD3_ASCII_RULES).lowercase()
        } catch (e: Exception) {
            throw IllegalArgumentException("Проверьте домен сайта")
        }
        val labels = host.split('.')
        // The last label must contain a letter, so bare IP addresses are rejected.
        if (host.length > 253 || labels.size < 2 || labels.last().none { it in 'a'..'z' } ||
            labels.any { it.length !in 1..63 || it.first().let { c -> !c.isLetterOrDigit() } ||
                it.last().let { c -> !c.isLetterOrDigit() } || it.any { c -> c !in 'a'..'z' && c !in '0'..'9' && c != '-' } }) {
            throw IllegalArgumentException("Введите полный домен сайта")
        }
        return host
    }

    fun expanded(rules: Collection<String>): List<String> {
        if (rules.size > MAX) throw IllegalArgumentException("Можно добавить до 50 сайтов")
        // Duplicates are dropped while keeping first-seen order; wildberries.ru adds all eleven WB
        // domains, so the output can exceed MAX.
        return rules.flatMap { rule ->
            val root = normalize(rule)
            if (root == "wildberries.ru") WB else listOf(root)
        }.toSet().toList()
    }
}
