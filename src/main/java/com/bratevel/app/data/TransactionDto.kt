/*
 * Decodes one transaction from JSON with snake_case keys, using defaults so payloads with missing
 * keys still parse.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The amount is a whole count of kopeks; isCompleted stays null when the key is absent.
 */
@Serializable
data class TransactionDto(
    val id: Long = 0,
    val type: String? = null,
    val description: String? = null,
    @SerialName("amount_kopeks") val amountKopeks: Long = 0,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("is_completed") val isCompleted: Boolean? = null,
)
