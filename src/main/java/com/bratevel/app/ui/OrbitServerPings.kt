/*
 * Pulls TCP server endpoints out of a proxy JSON config and times TCP connects to them over a
 * non-VPN network. targets follows each proxy outbound through its detour chain to the final hop
 * and yields host and port pairs. underlyingNetwork picks a physical network, and probe times one
 * connect on it. measure runs probes six at a time, in the order orderedTargets interleaves across
 * profiles, and reports each profile's best latency after every batch.
 */
package com.bratevel.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.InetSocketAddress
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Ping engine that measures TCP connect latency over the underlying non-VPN network. */
object OrbitServerPings {
    /**
     * Outbounds with other protocols are skipped, both as starting points and as final hops.
     */
    private val protocols = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")
    /**
     * These transports are UDP-based, so a TCP connect would not reflect them, and such hops yield
     * no targets.
     */
    private val nonTcp = setOf("quic", "kcp", "mkcp")

    // Follow each outbound's dialerProxy/proxySettings chain to the hop that actually
    // connects, and probe that hop's server addresses.
    fun targets(root: JsonObject): List<OrbitPingTarget> {
        val outbounds = root["outbounds"].array.mapNotNull { it as? JsonObject }
        return outbounds.filter { it.string("protocol") in protocols }.flatMap { entry ->
            var current = entry
            // Tags already followed; a repeated tag such as A to B to A is a cycle, and that
            // outbound yields nothing instead of looping.
            val seen = linkedSetOf<String>()
            while (true) {
                // sockopt.dialerProxy takes precedence over proxySettings.tag when both are set.
                val detour = current["streamSettings"].objectValue?.get("sockopt")
                    .objectValue?.string("dialerProxy")
                    ?: current["proxySettings"].objectValue?.string("tag")
                if (detour != null) {
                    if (!seen.add(detour)) return@flatMap emptyList()
                    current = outbounds.firstOrNull { it.string("tag") == detour }
                        ?: return@flatMap emptyList()
                } else break
            }
            val protocol = current.string("protocol")
            if (protocol !in protocols) return@flatMap emptyList()
            val network = current["streamSettings"].objectValue?.string("network")?.lowercase()
            if (network in nonTcp) return@flatMap emptyList()
            val settings = current["settings"].objectValue ?: return@flatMap emptyList()
            // If neither vnext nor servers is an array, the settings object itself is read as one
            // server with top-level address and port.
            val servers = (settings["vnext"] ?: settings["servers"]).let { element ->
                if (element is JsonArray) element.mapNotNull { it as? JsonObject } else listOf(settings)
            }
            // distinct then keeps a target shared by several outbounds once, at its first
            // position.
            servers.mapNotNull(::serverTarget)
        }.distinct()
    }

    private fun serverTarget(server: JsonObject): OrbitPingTarget? {
        // Brackets are stripped so "[::1]" becomes "::1", and lowercasing makes hosts that differ
        // only in case deduplicate.
        val host = server.string("address")?.trim()?.trim('[', ']')
            ?.lowercase() ?: return null
        val port = (server["port"] as? JsonPrimitive)?.intOrNull
        if (host.isBlank() || port == null || port !in 1..65535) return null
        return OrbitPingTarget(host, port)
    }

    fun underlyingNetwork(context: Context): Network? {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Candidates must offer internet, be marked not-VPN and have no VPN transport.
        val candidates = connectivity.allNetworks.filter {
            val capabilities = connectivity.getNetworkCapabilities(it) ?: return@filter false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        // Preference: the active network if it qualifies, then the first Wi-Fi candidate, then any
        // candidate, else null.
        return connectivity.activeNetwork?.takeIf { it in candidates }
            ?: candidates.firstOrNull {
                connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: candidates.firstOrNull()
    }

    /**
     * Returns milliseconds or null; runInterruptible lets coroutine cancellation interrupt
     * blocking DNS and connect calls.
     */
    suspend fun probe(network: Network, target: OrbitPingTarget): Int? = runInterruptible(Dispatchers.IO) {
        val started = System.nanoTime()
        val addresses = try {
            network.getAllByName(target.host)
        } catch (_: IOException) {
            return@runInterruptible null
        }
        // All addresses share one 2 second budget measured from the start of resolution.
        for (address in addresses) {
            // If resolution took 300 ms, the first address gets 1700 ms; if that connect times
            // out, the next address sees no budget and the probe returns null.
            val timeout = 2000 - ((System.nanoTime() - started) / 1_000_000).toInt()
            if (timeout <= 0 || Thread.currentThread().isInterrupted) return@runInterruptible null
            try {
                network.socketFactory.createSocket().use { socket ->
                    socket.connect(InetSocketAddress(address, target.port), timeout)
                    // The time includes DNS resolution; it is raised to at least 1 because measure
                    // discards values of 0.
                    return@runInterruptible ((System.nanoTime() - started) / 1_000_000.0).roundToInt().coerceAtLeast(1)
                }
            } catch (_: IOException) {
            }
        }
        null
    }

    suspend fun measure(profiles: Map<String, List<OrbitPingTarget>>, probe: suspend (OrbitPingTarget) -> Int?, onUpdate: (Map<String, Int>) -> Unit) = coroutineScope {
        val best = linkedMapOf<OrbitPingTarget, Int>()
        // An empty map goes out first so earlier results are cleared before any probe finishes.
        onUpdate(emptyMap())
        orderedTargets(profiles).chunked(6).forEach { batch ->
            ensureActive()
            // The six probes run concurrently, and the next batch starts only after all of them
            // finish.
            val results = batch.map { value -> async { value to probe(value) } }.awaitAll()
            ensureActive()
            results.forEach { (value, rtt) ->
                if (rtt != null && rtt > 0) best[value] = rtt
            }
            // Each profile gets the minimum over its targets measured so far; profiles with none
            // are left out.
            onUpdate(profiles.mapNotNull { (id, values) ->
                values.mapNotNull(best::get).minOrNull()?.let { id to it }
            }.toMap())
        }
    }

    internal fun orderedTargets(profiles: Map<String, List<OrbitPingTarget>>): List<OrbitPingTarget> {
        val ordered = linkedSetOf<OrbitPingTarget>()
        // Round-robin by index: A=[a1,a2] and B=[b1] give a1, b1, a2, so every profile gets an
        // early probe; duplicates keep their first position.
        repeat(profiles.values.maxOfOrNull(List<OrbitPingTarget>::size) ?: 0) { sample ->
            profiles.values.forEach { samples -> samples.getOrNull(sample)?.let(ordered::add) }
        }
        return ordered.toList()
    }

    private val JsonElement?.objectValue: JsonObject?
        get() = this as? JsonObject

    private val JsonElement?.array: JsonArray
        get() = this as? JsonArray ?: JsonArray(emptyList())

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
}
