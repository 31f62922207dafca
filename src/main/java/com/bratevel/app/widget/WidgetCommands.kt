/*
 * Turns a widget action into a connect or disconnect call, gated by the policy control from a
 * single snapshot read. Connect is also debounced. An exception thrown by either callback goes to
 * consumeFailure instead of propagating, and the return value reports whether a call actually
 * launched.
 */
package com.bratevel.app.widget

class WidgetCommands {
    private var lastConnectAt: Long? = null

    @Synchronized
    fun dispatch(
        action: String,
        now: Long,
        snapshot: () -> WidgetSnapshot,
        connect: () -> Unit,
        disconnect: () -> Unit,
        consumeFailure: (WidgetSnapshot) -> Unit = { },
    ): Boolean {
        // Unknown actions return false without reading the snapshot.
        if (action != "com.bratevel.app.widget.CONNECT" && action != "com.bratevel.app.widget.DISCONNECT") return false
        val state = snapshot()
        var launched = false
        return when (action) {
            "com.bratevel.app.widget.CONNECT" -> {
                if (!state.serviceRunning && WidgetPolicy.INSTANCE.control(state) == WidgetControl.CONNECT) {
                    val previous = lastConnectAt
                    // Ignore repeated connect taps within a 2 second window
                    if (previous == null || now - previous < 0 || now - previous >= 2000L) {
                        lastConnectAt = now
                        launched = try {
                            connect()
                            true
                        } catch (_: RuntimeException) {
                            // Clearing the timestamp lets an immediate retry through after a
                            // failed launch.
                            lastConnectAt = null
                            consumeFailure(state)
                            false
                        }
                    }
                }
                launched
            }
            else -> {
                // Disconnect has no debounce and no serviceRunning check; only the policy control
                // decides.
                if (WidgetPolicy.INSTANCE.control(state) == WidgetControl.DISCONNECT) {
                    try {
                        disconnect()
                        launched = true
                    } catch (_: RuntimeException) {
                        consumeFailure(state)
                    }
                }
                launched
            }
        }
    }
}
