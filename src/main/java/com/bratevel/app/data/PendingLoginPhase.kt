/*
 * The two phases a pending login can be in, serialized by name.
 */
package com.bratevel.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class PendingLoginPhase {
    CANDIDATE,
    PREPARED,
}
