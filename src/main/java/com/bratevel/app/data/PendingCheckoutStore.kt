/*
 * Keeps at most one pending checkout in private preferences, sealed through SecretBox. Each method
 * synchronizes on the store, so the read-then-write steps in clear and replaceCurrent don't
 * interleave within one instance.
 */
package com.bratevel.app.data

import android.content.Context

class PendingCheckoutStore(
    context: Context,
    private val box: SecretBox,
) {
    private val prefs = context.getSharedPreferences("rumi_checkout", Context.MODE_PRIVATE)

    @Synchronized
    fun get(): PendingCheckout? = try {
        prefs.getString("pending", null)
            ?.let(box::open)
            ?.let { rumiJson.decodeFromString(PendingCheckout.serializer(), it) }
    } catch (_: Exception) {
        null
    }

    @Synchronized
    fun save(checkout: PendingCheckout) =
        try {
            prefs.edit().putString("pending", box.seal(rumiJson.encodeToString(PendingCheckout.serializer(), checkout))).commit()
        } catch (_: Exception) {
            false
        }

    @Synchronized
    fun clear(flowId: String? = null) =
        flowId?.let { get()?.flowId == it } != false && prefs.edit().remove("pending").commit()

    @Synchronized
    fun replaceCurrent(expectedFlowId: String, checkout: PendingCheckout): Boolean =
        get()?.flowId == expectedFlowId && checkout.flowId == expectedFlowId && save(checkout)
}
