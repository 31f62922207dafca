/*
 * A serializable record linking a native target to a URL and two anchors; toString hides every
 * field.
 */
package com.bratevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NativeTargetReceipt(
    val target: NativeTarget,
    val url: String,
    val ownerAnchor: String,
    val commitAnchor: String,
) {
    override fun toString(): String = "NativeTargetReceipt(<redacted>)"
}
