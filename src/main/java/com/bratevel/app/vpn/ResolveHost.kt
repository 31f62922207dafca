/*
 * Resolves a host name to its IPv4 address strings and drops any IPv6 results.
 */
package com.bratevel.app.vpn

import java.net.Inet4Address
import java.net.InetAddress

internal fun resolveIpv4Addresses(host: String): List<String> {
    return InetAddress.getAllByName(host)
        .filterIsInstance<Inet4Address>()
        .mapNotNull { it.hostAddress }
}
