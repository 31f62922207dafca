/*
 * Resolves all hosts in parallel on the IO dispatcher and returns once every lookup has finished.
 */
package com.bratevel.app.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun BrateVelService.resolveServerHosts(hosts: List<String>) {
        hosts.map { host ->
            scope.async(Dispatchers.IO) {
                resolveAndStore(host)
            }
        }.forEach { it.join() }
}
