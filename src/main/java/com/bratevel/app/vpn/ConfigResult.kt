/*
 * Models the three outcomes of loading configs as a sealed interface, so a when over ConfigResult
 * must handle Ok, Stub and Failed, and only Ok carries configs and locations.
 */
package com.bratevel.app.vpn

import kotlinx.serialization.json.JsonObject

sealed interface ConfigResult {
    /** Configs and locations were loaded, fresh or from cache. */
    data class Ok(
        val configs: List<JsonObject>,
        val locations: List<Location>,
        val fetchedAt: Long,
        val fromCache: Boolean,
        val meta: SubMeta = SubMeta(),
    ) : ConfigResult

    /** No usable configs; [reason] tells why. */
    data class Stub(val reason: StubReason, val meta: SubMeta = SubMeta()) : ConfigResult

    /** Loading failed; [network] marks a network error. */
    data class Failed(val message: String, val network: Boolean) : ConfigResult
}
