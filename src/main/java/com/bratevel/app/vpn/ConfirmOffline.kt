/*
 * Marks the attempt offline if, after a delay, the tunnel remains without an underlying network.
 */
package com.bratevel.app.vpn

import kotlinx.coroutines.delay

internal suspend fun BrateVelService.confirmOffline(attemptId: Long) {
        delay(2500)
        if (underlying == null && tun != null) {
            monitorJob?.cancel()
            setStatus(attemptId) { it.copy(phase = VpnPhase.OFFLINE, error = null) }
        }
}
