/*
 * Starts verification for the current attempt, or disconnects when consent is missing.
 */
package com.bratevel.app.vpn

private suspend fun BrateVelService.startSequence() {
        if (!consentOk()) {
            beginDisconnect(null)
            return
        }
        val attemptId = attempt.get()
        // A phase that is already connected stays as it is during verification.
        if (VpnState.INSTANCE.current.phase != VpnPhase.CONNECTED) {
            setStatus(attemptId) { it.copy(phase = VpnPhase.RECONNECTING, error = null) }
        }
        verify(attemptId, true)
}
