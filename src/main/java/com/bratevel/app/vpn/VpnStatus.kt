/*
 * Immutable record of a VPN session's phase, selected and exit location, connection start,
 * latency, error and note, defaulting to idle.
 */
package com.bratevel.app.vpn

data class VpnStatus(
    val phase: VpnPhase = VpnPhase.IDLE,
    val attempt: Long = 0,
    val locationId: String? = null,
    val locationTitle: String? = null,
    val exitCountryCode: String? = null,
    val connectedSince: Long? = null,
    val latencyMs: Long? = null,
    val error: String? = null,
    val errorCode: String? = null,
    val note: String? = null,
)
