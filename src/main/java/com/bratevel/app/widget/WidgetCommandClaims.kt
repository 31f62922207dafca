/*
 * Ties each rendered set of widget actions to a per-instance nonce and a generation, and accepts
 * at most one matching claim per render.
 */
package com.bratevel.app.widget

import java.util.UUID

class WidgetCommandClaims(
    private val processNonce: String = UUID.randomUUID().toString()
) {
    data class Render(val nonce: String, val generation: Long)

    private var generation = 0L
    private var outstanding: Map<Int, String> = emptyMap()

    @Synchronized
    fun render(actions: Map<Int, String>): Render {
        generation += 1
        outstanding = actions.toMap()
        return Render(processNonce, generation)
    }

    @Synchronized
    fun claim(
        appWidgetId: Int,
        stableKey: String,
        nonce: String?,
        renderGeneration: Long
    ): Boolean {
        // A nonce from another instance or an older generation is refused; e.g. render returns
        // generation 3, so a claim carrying 2 fails.
        if (nonce != processNonce || generation != renderGeneration) {
            return false
        }
        if (outstanding[appWidgetId] != stableKey) {
            return false
        }
        // Advancing the generation and dropping the actions makes every later claim against this
        // render fail.
        generation += 1
        outstanding = emptyMap()
        return true
    }
}
