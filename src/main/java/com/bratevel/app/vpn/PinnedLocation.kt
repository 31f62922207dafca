/*
 * Picks from ready locations: full tunnel accepts only a bypass entry, otherwise only a non-bypass
 * one. A pinned id not found yields null unless pinning is automatic.
 */
package com.bratevel.app.vpn

object PinnedLocation {
    fun choose(ready: List<Location>, pinned: String?, fullTunnel: Boolean): Location? {
        val automatic = pinned.isNullOrBlank() || pinned == "auto"
        val wanted = ready.find { it.id == pinned }
        if (!automatic && wanted == null) return null
        if (fullTunnel) return wanted?.takeIf { it.isBypass } ?: ready.find { it.isBypass }
        wanted?.let { return it.takeUnless { it.isBypass } }
        return ready.find { it.isAuto } ?: ready.find { !it.isBypass }
    }
}
