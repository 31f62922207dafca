/*
 * Resolves one host within four seconds and caches only non-empty results in resolvedHosts.
 */
package com.bratevel.app.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun BrateVelService.resolveAndStore(host: String) {
        try {
            val resolved = withTimeoutOrNull(4_000) { scope.async(Dispatchers.IO) { resolveIpv4Addresses(host) }.await() }
            // A timeout gives null, so timeouts and empty lists both keep any earlier entry.
            if (!resolved.isNullOrEmpty()) {
                resolvedHosts[host] = resolved
            }
        } catch (_: Exception) {
            // A failed lookup leaves the host unresolved.
        }
}
