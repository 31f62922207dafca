/*
 * After a settling delay, restarts the core quietly and re-verifies the connection for this
 * attempt.
 */
package com.bratevel.app.vpn

import kotlinx.coroutines.delay

internal suspend fun BrateVelService.onNetworkChanged(attemptId: Long) {
        delay(1200)
        // This change is stale once a newer attempt has started.
        if (attempt.get() != attemptId) return
        if (!consentOk()) {
            beginDisconnect(null)
            return
        }
        monitorJob?.cancel()
        setStatus(attemptId) { it.copy(phase = VpnPhase.RECONNECTING, error = null) }
        directIp = null
        restartCoreQuietly(attemptId)
        verify(attemptId, true)
}
