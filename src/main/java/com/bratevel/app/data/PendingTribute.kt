package com.bratevel.app.data

import kotlinx.serialization.Serializable

// In-flight Tribute checkout flow, persisted until the flow is finished.
@Serializable
data class PendingTribute(
    val flowId: String,
    val verifier: String,
    val state: String,
    val ownerId: Long,
    val ownerAnchor: String,
    val keyFingerprint: String?,
    val checkoutUrl: String,
    val periodDays: Int = 30,
) { override fun toString() = "PendingTribute(<redacted>)" }   // field values are never printed
