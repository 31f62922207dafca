/*
 * Keeps at most one PendingEmailCode as JSON sealed by SecretBox under a single preferences key,
 * so the email sign-in step survives a restart.
 */
package com.bratevel.app.data

import android.content.Context
import android.content.SharedPreferences

class EmailCodeStore(context: Context, private val box: SecretBox) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("rumi_email_code", Context.MODE_PRIVATE)

    @Synchronized
    fun save(p: PendingEmailCode): Boolean = runCatching {
        prefs.edit().putString("pending", box.seal(rumiJson.encodeToString(p))).commit()
    }.getOrDefault(false)

    /**
     * A missing entry, one that SecretBox cannot open, or JSON that no longer decodes all come back
     * as null.
     */
    @Synchronized
    fun get(): PendingEmailCode? = runCatching {
        prefs.getString("pending", null)?.let { box.open(it)?.let<String, PendingEmailCode> { s -> rumiJson.decodeFromString(s) } }
    }.getOrNull()

    @Synchronized
    fun clear(): Boolean = prefs.edit().remove("pending").commit()
}
