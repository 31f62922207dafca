/*
 * Two login phases, serialized under the lowercase names authorizing and exchanging.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TelegramLoginPhase {
    @SerialName("authorizing") AUTHORIZING,

    @SerialName("exchanging") EXCHANGING,
}
