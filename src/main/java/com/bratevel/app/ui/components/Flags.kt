/*
 * Finds and decodes flag images for country codes, with a size-keyed cache. has() checks a
 * normalized code against a set of asset names that is listed once and then reused. load() calls
 * has() first, then decodes each image twice and keeps the f_2 result in an LRU cache keyed by
 * code and pixel size. Both go through norm(), so case, spaces and the "uk" alias all reach the
 * same entry.
 */
package com.bratevel.app.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import w2.f_2
import w2.z_2

object Flags {
    // Flag images live in assets/flags/<code>.webp, keyed by two-letter country codes.
    private val cache = LruCache<String, z_2>(48)
    /**
     * Built on the first call to has() and never rebuilt; if listing returns null the set stays
     * empty.
     */
    @Volatile private var index: Set<String>? = null

    fun has(context: Context, code: String): Boolean {
        val n = norm(code)
        // Rejects anything other than two ASCII letters before touching assets; for example "usa"
        // or "1a" returns false.
        if (n.length != 2 || n.any { it !in 'a'..'z' }) return false
        val idx = index ?: (context.assets.list("flags")?.filter { it.endsWith(".webp") }
            ?.map { it.removeSuffix(".webp") }?.toSet() ?: emptySet()).also { index = it }
        return n in idx
    }

    fun load(context: Context, code: String, sizePx: Int = 160): z_2? {
        if (!has(context, code)) return null
        // The key includes the size, e.g. "gb:160", so one flag at different sizes is decoded
        // separately.
        val n = norm(code); val key = "$n:$sizePx"
        cache.get(key)?.let { return it }
        // Decode the bounds first, then decode again with a subsample chosen for the requested size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            context.assets.open("flags/$n.webp").use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (e: Exception) {
            return null
        }
        val bmp = try {
            val opts = BitmapFactory.Options().apply {
                inSampleSize = flagSampleSize(bounds.outWidth, bounds.outHeight, sizePx)
                // Turns off density scaling, so only inSampleSize sets the decoded size.
                inScaled = false
            }
            context.assets.open("flags/$n.webp").use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (e: Exception) {
            null
        } ?: return null
        return f_2(bmp).also { cache.put(key, it) }
    }

    fun norm(code: String): String {
        val c = code.trim().lowercase()
        // Example: " UK " becomes "gb".
        return if (c == "uk") "gb" else c
    }
}
