/*
 * Resolves one host within four seconds and caches only non-empty results in resolvedHosts.
 */
package com.bratevel.app.vpn

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun BrateVelService.resolveAndStore(host: String) {
        try {
            val resolved = withTimeoutOrNull(4_000) { resolveIpv4Addresses(host) }
            // A timeout gives null, so timeouts and empty lists both keep any earlier entry.
            if (!resolved.isNullOrEmpty()) {
                resolvedHosts[host] = resolved
            }
        } catch (_: Exception) {
            // A failed lookup leaves the host unresolved.
        }
}
