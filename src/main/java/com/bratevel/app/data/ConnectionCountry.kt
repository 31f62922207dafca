/*
 * Finds the country from which the device reaches the internet outside any VPN, by querying trace
 * endpoints over a physical network. lookup runs on the IO dispatcher and picks one non-VPN
 * internet network. It then tries each endpoint in order, binding the request to that network with
 * no proxy. The first 200 response whose body is at most 4096 bytes and has a valid loc= line
 * gives the code. Otherwise the result is null. The companion helpers turn raw text into an
 * upper-case ISO code and classify it.
 */
package com.bratevel.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Best-effort egress country of a non-VPN network, read from a trace endpoint.
 * Returns null when no network or endpoint yields a valid country code.
 */
class ConnectionCountry(context: Context) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)

    suspend fun lookup(): String? = withContext(Dispatchers.IO) {
        val networks = manager.allNetworks.filter { network ->
            manager.getNetworkCapabilities(network)?.run {
                hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    !hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } == true
        }
        // Prefers the active network when it qualifies, then the first Wi-Fi one, then any; with
        // no candidate, null is returned before any request.
        val active = manager.activeNetwork?.takeIf(networks::contains)
            ?: networks.firstOrNull { manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
            ?: networks.firstOrNull()
            ?: return@withContext null
        for (endpoint in ENDPOINTS) {
            currentCoroutineContext().ensureActive()
            // Opening through the chosen network with NO_PROXY keeps the request off VPN
            // transports and any configured proxy.
            val urlConnection = active.openConnection(URL(endpoint), Proxy.NO_PROXY) as HttpURLConnection
            try {
                urlConnection.connectTimeout = 4_000
                urlConnection.readTimeout = 4_000
                // A redirect is a non-200 code, so it moves on to the next endpoint instead of
                // being followed.
                urlConnection.instanceFollowRedirects = false
                urlConnection.setRequestProperty("Cache-Control", "no-cache")
                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) continue
                val body = urlConnection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    while (output.size() <= 4096) {
                        currentCoroutineContext().ensureActive()
                        // Never reads past 4097 bytes; one byte beyond the limit tells an
                        // oversized body from one of exactly 4096. With 4000 stored, at most 97
                        // are requested.
                        val read = input.read(buffer, 0, minOf(buffer.size, 4097 - output.size()))
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                if (body.size > 4096) continue
                // A body without a valid code continues to the next endpoint; finally still
                // disconnects.
                return@withContext parse(String(body, Charsets.UTF_8)) ?: continue
            } catch (e: CancellationException) {
                // Rethrown so the generic catch below cannot swallow coroutine cancellation.
                throw e
            } catch (e: Exception) {
                // On failure, try the next endpoint.
            } finally {
                urlConnection.disconnect()
            }
        }
        null
    }

    companion object {
        private val ENDPOINTS = listOf(
            "https://www.cloudflare.com/cdn-cgi/trace",
            "https://one.one.one.one/cdn-cgi/trace"
        )

        fun normalize(value: String?): String? {
            val code = value?.trim()?.uppercase(java.util.Locale.ROOT) ?: return null
            // XK is accepted beyond the JDK's ISO list; " us " becomes "US", while "ZZ" gives
            // null.
            return code.takeIf { it in java.util.Locale.getISOCountries() || it == "XK" }
        }

        /** Missing or invalid codes and RU both count as not international. */
        fun international(code: String?): Boolean {
            val normalized = normalize(code) ?: return false
            return normalized != "RU"
        }

        /**
         * If several loc= lines appear, the last wins, so "loc=de" gives "DE".
         */
        fun parse(text: String): String? = text
            .lineSequence()
            .filter(::isLocationLine)
            .toList()
            .lastOrNull()
            ?.substringAfter("loc=")
            ?.let(::normalize)

        private fun isLocationLine(line: String): Boolean = line.startsWith("loc=")
    }
}
