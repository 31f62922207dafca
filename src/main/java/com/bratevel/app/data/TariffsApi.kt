/*
 * Fetches tariff prices by trying each base URL in order, parses the first tariff into a Pricing
 * with only supported, positive-price periods, and stores the parsed result as JSON in
 * SharedPreferences. load runs on the IO dispatcher and stops at the first base that returns a
 * successful and parseable body. If every base fails, it returns cached, which marks the decoded
 * value with fromCache. parse and websiteCheckoutUrl are stateless helpers that hold no state of
 * their own.
 */
package com.bratevel.app.data

import android.content.SharedPreferences
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Загрузка тарифов и цен через `/landing/{catalog}`. Последний успешный ответ
 * кешируется в SharedPreferences — без сети тариф и цены показываются из кеша.
 */
class TariffsApi(
    private val http: OkHttpClient,
    private val bases: List<String>,
    private val prefs: SharedPreferences,
    private val userAgent: String,
) {
    /**
     * Bases are tried strictly in list order. An HTTP error, an unparseable body or an IOException
     * moves on to the next base, but other exception types are not caught here and reach the
     * caller. With an empty bases list the result comes straight from the cache.
     */
    suspend fun load(): Pricing? = withContext(Dispatchers.IO) {
        for (base in bases) {
            try {
                val request = Request.Builder()
                    .url("$base/landing/$CATALOG")
                    .header("User-Agent", userAgent)
                    .header("Accept", "application/json")
                    .build()
                // use closes the response on every path. A non-2xx status yields null, which the
                // elvis turns into continue for the next base.
                val body = http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    response.body.string()
                } ?: continue
                val parsed = parse(body) ?: continue
                // Only a successfully parsed result is written, so a malformed response never
                // overwrites the last good entry. apply persists asynchronously.
                prefs.edit().putString(CACHE_KEY, rumiJson.encodeToString(Pricing.serializer(), parsed)).apply()
                return@withContext parsed
            } catch (_: IOException) {
            }
        }
        // Reached only when no base produced a result, and still null if nothing was ever stored.
        cached()
    }

    /** Последние сохранённые тариф и цены; нужны офлайн. */
    fun cached(): Pricing? = try {
        // Any decode failure, for example stored JSON that no longer fits Pricing, is reported as
        // null rather than thrown.
        prefs.getString(CACHE_KEY, null)?.let { rumiJson.decodeFromString(Pricing.serializer(), it).copy(fromCache = true) }
    } catch (_: Exception) {
        null
    }

    companion object {
        /** Поддерживаемые длительности тарифов в днях. */
        val SUPPORTED_DAYS = listOf(3, 30, 90, 180, 360, 720)

        const val CATALOG = "bratevel-com-1399"
        /**
         * The key embeds the catalog id, so changing CATALOG leaves the previous entry unread.
         */
        private const val CACHE_KEY = "pricing_$CATALOG"

        /**
         * Разбирает первый тариф ответа: берутся только периоды из
         * [SUPPORTED_DAYS] с положительной ценой, отсортированные по дням.
         * null, если таких периодов нет или ответ некорректен.
         */
        fun parse(body: String): Pricing? = try {
            val root = rumiJson.parseToJsonElement(body).jsonObject
            // Tariffs after the first object are ignored, and non-object entries are skipped
            // before picking it.
            val tariff = (root["tariffs"] as? JsonArray)
                ?.mapNotNull { it as? JsonObject }
                ?.firstOrNull()
                ?: return null
            // Entries that lack integer days or price_kopeks are dropped silently. For example,
            // periods of 30 days at 29900, 7 days at 100 and 3 days at 0 yield only the 30-day
            // plan: 7 is unsupported and 3 has no positive price.
            val prices = (tariff["periods"] as? JsonArray)
                ?.mapNotNull { it as? JsonObject }
                ?.mapNotNull { period ->
                    val days = period["days"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                    val kopeks = period["price_kopeks"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
                    // total_days is kept only when it is at least days. With days 30, a total_days
                    // of 37 stays 37, while 20 or a missing value becomes 30.
                    val totalDays = period["total_days"]?.jsonPrimitive?.intOrNull?.takeIf { it >= days } ?: days
                    if (days in SUPPORTED_DAYS && kopeks > 0) PlanPrice(days, kopeks, totalDays) else null
                }
                ?.sortedBy(PlanPrice::days)
                ?.takeIf(List<PlanPrice>::isNotEmpty)
                ?: return null
            // A missing or non-integer device_limit falls back to 3.
            val deviceLimit = tariff["device_limit"]?.jsonPrimitive?.intOrNull ?: 3
            Pricing(prices, deviceLimit)
        } catch (_: Exception) {
            null
        }

        /**
         * Checkout-URL сайта для тарифа по сроку:
         * plan = month/quarter/half/year (есть только для 30/90/180/360).
         */
        fun websiteCheckoutUrl(days: Int): String? = when (days) {
            30 -> "https://checkout.example/checkout/brand/com-black-purple/?plan=month&source=android&lang=ru&landing_host=landing.example"
            90 -> "https://checkout.example/checkout/brand/com-black-purple/?plan=quarter&source=android&lang=ru&landing_host=landing.example"
            180 -> "https://checkout.example/checkout/brand/com-black-purple/?plan=half&source=android&lang=ru&landing_host=landing.example"
            360 -> "https://checkout.example/checkout/brand/com-black-purple/?plan=year&source=android&lang=ru&landing_host=landing.example"
            else -> null
        }
    }
}
