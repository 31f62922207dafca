/*
 * Runs a periodic self-check for one connection attempt: it sleeps, probes the tunnel with Prober,
 * and then updates status or restarts the core. After a failed normal check it hands off to
 * svc.verify(id, true). After a passed retry check it hands off to svc.startMonitor(id). Either
 * way this loop returns.
 */
package com.bratevel.app.vpn

import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// самопроверка: раз в 3 мин обычный чек, после ошибки раз в 30 с, пока не вернётся
internal suspend fun CoroutineScope.runMonitor(svc: BrateVelService, id: Long, retry: Boolean) {
    val pm = svc.getSystemService(PowerManager::class.java)
    while (isActive && svc.attempt.get() == id) {
        delay(if (retry) 30_000L else 180_000L)
        // A newer attempt may have started during the delay.
        if (svc.attempt.get() != id) return
        // Only normal checks are skipped while the screen is off.
        if (!retry && !pm.isInteractive) continue
        if (!svc.consentOk()) { svc.beginDisconnect(null); return }
        val trace = Prober.trace()
        if (Prober.judge(trace, svc.directIp) == Prober.Verdict.OK) {
            svc.setStatus(id) { markConnected(trace, it) }
            if (retry) { svc.startMonitor(id); return }
        } else {
            if (!retry) {
                svc.setStatus(id) { markReconnecting(it) }
                svc.restartCoreQuietly(id)
                svc.verify(id, true)
                return
            }
            svc.restartCoreQuietly(id)
        }
    }
}

/**
 * connectedSince keeps its first value, so reconnects don't reset it.
 */
private fun markConnected(trace: Prober.Trace?, s: VpnStatus) = s.copy(
    phase = VpnPhase.CONNECTED, exitCountryCode = trace?.loc,
    connectedSince = s.connectedSince ?: System.currentTimeMillis(),
    latencyMs = trace?.ms,
    error = null, errorCode = null,
)

private fun markReconnecting(s: VpnStatus) = s.copy(phase = VpnPhase.RECONNECTING)
