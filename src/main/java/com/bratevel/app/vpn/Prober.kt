/*
 * Finds the public address and location that requests appear to come from, by fetching plain-text
 * trace pages and parsing their key=value lines into a Trace. trace and traceDirect send requests
 * through a supplied or freshly built client and try their endpoints in order until one parses.
 * judge then compares a trace against an address taken from traceDirect, so DIRECT can only come
 * back when that address is known.
 */
package com.bratevel.app.vpn

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

object Prober {

    data class Trace(val ip: String, val loc: String, val ms: Long)

    enum class Verdict { OK, DIRECT, NO_RESPONSE }

    private val systemEndpoints = listOf(
        "https://www.cloudflare.com/cdn-cgi/trace",
        "https://one.one.one.one/cdn-cgi/trace",
    )

    private val directEndpoints = systemEndpoints + "https://1.1.1.1/cdn-cgi/trace"

    /**
     * Keeping no idle connections makes each probe open a fresh connection instead of reusing one;
     * callTimeout caps the whole call, e.g. 10 s for the default 8.
     */
    fun client(timeoutSec: Long = 8): OkHttpClient = OkHttpClient.Builder()
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .connectTimeout(timeoutSec, TimeUnit.SECONDS)
        .readTimeout(timeoutSec, TimeUnit.SECONDS)
        .callTimeout(timeoutSec + 2, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    // Parses the "key=value" lines of a cdn-cgi/trace response.
    fun parse(s: String, ms: Long): Trace? {
        val kv = s.lineSequence().mapNotNull {
            val parts = it.split('=', limit = 2)
            // limit = 2 keeps any '=' inside a value; lines without '=' are dropped, and toMap
            // keeps the last value of a repeated key.
            if (parts.size != 2) null else parts[0].trim() to parts[1].trim()
        }.toMap()
        val ip = kv["ip"] ?: return null
        val loc = kv["loc"] ?: return null
        return Trace(ip, loc.uppercase(), ms)
    }

    fun judge(trace: Trace?, directIp: String?): Verdict = when {
        trace == null -> Verdict.NO_RESPONSE
        // With a null directIp, any non-null trace is judged OK.
        directIp != null && trace.ip == directIp -> Verdict.DIRECT
        else -> Verdict.OK
    }

    // Tries each endpoint in turn and returns the first trace that parses.
    private suspend fun traceUrls(client: OkHttpClient, urls: List<String>): Trace? = withContext(Dispatchers.IO) {
        for (u in urls) {
            // Stops before the next request once the caller is cancelled.
            coroutineContext.ensureActive()
            val t0 = System.nanoTime()
            try {
                val request = Request.Builder()
                    .url(u)
                    .addHeader("Cache-Control", "no-cache")
                    .build()
                client.newCall(request).execute().use { r ->
                    if (r.isSuccessful) {
                        // ms spans from request start to full body read; unparsable bodies,
                        // non-2xx responses and exceptions all fall through to the next endpoint.
                        parse(r.body.string(), (System.nanoTime() - t0) / 1_000_000)?.let { return@withContext it }
                    }
                }
            } catch (_: Exception) {
            }
        }
        null
    }

    suspend fun trace(client: OkHttpClient = client()): Trace? = traceUrls(client, systemEndpoints)

    /**
     * The extra literal-address URL is tried last, only if both named hosts fail.
     */
    suspend fun traceDirect(client: OkHttpClient = client()): Trace? = traceUrls(client, directEndpoints)
}
