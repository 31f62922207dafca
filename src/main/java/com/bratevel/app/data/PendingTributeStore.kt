/*
 * Keeps at most one PendingTribute as JSON sealed by SecretBox under a single preferences key.
 * Every method locks the same store instance, so the id check in clear cannot interleave with a
 * save.
 */
package com.bratevel.app.data

import android.content.Context
import android.content.SharedPreferences

// Sealed (SecretBox) persistence for the in-flight Tribute flow. One at a time: a new save replaces it;
// `clear` removes it only when the stored flow has the given id.
class PendingTributeStore(context: Context, private val box: SecretBox) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("rumi_tribute_checkout", Context.MODE_PRIVATE)

    @Synchronized
    fun save(p: PendingTribute): Boolean = runCatching {
        // commit writes synchronously and reports failure as false; an exception while encoding or
        // sealing also gives false.
        prefs.edit().putString("pending", box.seal(rumiJson.encodeToString(p))).commit()
    }.getOrDefault(false)

    @Synchronized
    fun get(): PendingTribute? = runCatching {
        // A missing entry, one that SecretBox cannot open, or JSON that no longer decodes all come
        // back as null instead of throwing.
        prefs.getString("pending", null)?.let { box.open(it)?.let<String, PendingTribute> { json -> rumiJson.decodeFromString(json) } }
    }.getOrNull()

    @Synchronized
    fun clear(flowId: String): Boolean {
        // Also returns false when nothing is stored; calling get here is fine because the lock is
        // reentrant.
        if (get()?.flowId != flowId) return false
        return prefs.edit().remove("pending").commit()
    }
}
