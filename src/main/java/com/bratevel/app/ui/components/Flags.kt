/*
 * Finds and decodes flag images for country codes, with a size-keyed cache. has() checks a
 * normalized code against a set of asset names that is listed once and then reused. load() calls
 * has() first, then decodes each image twice and keeps the ImageBitmap in an LRU cache keyed by
 * code and pixel size. Both go through norm(), so case, spaces and the "uk" alias all reach the
 * same entry. flagSampleSize computes a power-of-two factor from an image's width and height and a
 * minimum size. Inside a composition, rememberFlag keeps one ImageBitmap per country code and
 * integer size, and calls Flags.load again only when either changes.
 */
package com.bratevel.app.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Flags {
    // Flag images live in assets/flags/<code>.webp, keyed by two-letter country codes.
    private val cache = LruCache<String, ImageBitmap>(48)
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

    fun load(context: Context, code: String, sizePx: Int = 160): ImageBitmap? {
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
        return bmp.asImageBitmap().also { cache.put(key, it) }
    }

    fun norm(code: String): String {
        val c = code.trim().lowercase()
        // Example: " UK " becomes "gb".
        return if (c == "uk") "gb" else c
    }
}

fun flagSampleSize(width: Int, height: Int, minSize: Int): Int {
    var sampleSize = 1
    // With minSize at 0 or less, width / next >= minSize would stay true for every doubling,
    // so the loop would never end; raising it to 1 makes the loop stop.
    val min = minSize.coerceAtLeast(1)
    // Doubles the sample size while both scaled dimensions stay at least minSize.
    // Example: for 400x300 with minSize 64, factor 2 gives 200 and 150, factor 4 gives 100 and
    // 75, and factor 8 fails at 50 and 37, so the result is 4. Any side shorter than twice
    // minSize gives 1.
    while (width / (sampleSize * 2) >= min && height / (sampleSize * 2) >= min) sampleSize *= 2
    return sampleSize
}

@Composable
fun rememberFlag(countryCode: String, size: Dp = 39.dp): ImageBitmap? {
    val context = LocalContext.current
    val sizePx = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(1)
    // The stored value is reused until the code or the pixel size changes.
    return remember(countryCode, sizePx) { Flags.load(context, countryCode, sizePx) }
}
