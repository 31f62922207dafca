package com.bratevel.app.data

import kotlinx.serialization.Serializable

/**
 * Decodes a ticket summary; absent keys give id 0 and null text.
 */
@Serializable
data class TicketDto(
    val id: Long = 0,
    val title: String? = null,
    val status: String? = null,
)
