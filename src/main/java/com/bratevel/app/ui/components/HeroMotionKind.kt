/*
 * Folds Connection states into four motion kinds. Reconnecting moves like connecting, and error,
 * offline, denied and a null connection rest as idle. The when must cover every Connection value,
 * so adding one will not compile until it is mapped.
 */
package com.bratevel.app.ui.components

import com.bratevel.app.ui.Connection

internal enum class HeroMotionKind {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING;

    companion object {
        fun from(connection: Connection?): HeroMotionKind = when (connection) {
            Connection.CONNECTING, Connection.RECONNECTING -> CONNECTING
            Connection.CONNECTED -> CONNECTED
            Connection.DISCONNECTING -> DISCONNECTING
            Connection.IDLE, Connection.ERROR, Connection.OFFLINE, Connection.DENIED, null -> IDLE
        }
    }
}
