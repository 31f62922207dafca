/*
 * Builds the app's external links from bundled JSON assets and picks a purchase link for a given
 * subscription length. load reads links.json through parse, where every required link must pass
 * checked. It then attaches routes from purchase-routes.json and applies overrides from
 * app-links.json through withAppLinks. At runtime purchaseFor tries a route template first, then a
 * per-plan link matched by day range, then the default link. Instances are immutable, and every
 * later step returns a copy.
 */
package com.bratevel.app.data

import android.content.Context
import java.net.URI
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Ссылки приложения из assets/links.json.
 * [byPlanWebsite]/[byPlanTelegram] содержат ссылки по позициям PLAN_KEYS;
 * пустые значения заменяются ссылкой [purchaseWebsite]/[purchaseTelegram].
 *
 * Маршруты покупки берутся из необязательного assets/purchase-routes.json,
 * ссылки на политику, удаление аккаунта и условия — из необязательного
 * assets/app-links.json.
 */
data class AppLinks(
    val connectTelegram: String,
    val supportTelegram: String,
    val referralTelegram: String,
    val trafficPurchaseTelegram: String,
    val privacyWebsite: String,
    val purchaseWebsite: String,
    val purchaseTelegram: String,
    /** Ссылки пополнения по плану (те же позиции, что PLAN_KEYS). */
    val byPlanWebsite: List<String>,
    val byPlanTelegram: List<String>,
    /** Маршруты покупки (null — файла нет или его не удалось разобрать). */
    val routes: PurchaseRoutes? = null,
    val accountDeletionWebsite: String = "",
    val termsWebsite: String = "",
) {
    /** Для этой длительности есть своя ссылка, а не ссылка покупки по умолчанию. */
    fun passesPlan(isTelegram: Boolean, days: Int): Boolean =
        purchaseFor(isTelegram, days) != if (isTelegram) purchaseTelegram else purchaseWebsite

    /** Ссылка плана по позиции PLAN_KEYS. Пустое значение — purchase по умолчанию. */
    fun purchase(isTelegram: Boolean, planIndex: Int): String {
        val list = if (isTelegram) byPlanTelegram else byPlanWebsite
        // getOrNull sends any index outside 0..3, including -1, to the default link instead of
        // throwing, just as an empty plan entry does.
        return list.getOrNull(planIndex).orEmpty()
            .ifEmpty { if (isTelegram) purchaseTelegram else purchaseWebsite }
    }

    /**
     * Ссылка покупки для произвольной длительности подписки: сначала маршрут
     * с подстановкой {days}, затем ссылка плана по диапазону дней, иначе
     * ссылка по умолчанию. Для Telegram короче 28 дней — всегда ссылка по умолчанию.
     */
    fun purchaseFor(isTelegram: Boolean, days: Int): String {
        // Telegram lengths under 28 days return the default before routes are checked, so no
        // Telegram route serves them even if listed.
        if (isTelegram && days < 28) return purchaseTelegram
        val verifiedRoutes = routes
        if (verifiedRoutes != null) {
            val route = if (isTelegram) verifiedRoutes.telegram else verifiedRoutes.website
            val supportedDays = if (isTelegram) {
                verifiedRoutes.telegramDays
            } else {
                verifiedRoutes.days
            }
            // A route applies only when its template is non-empty and the exact day count is
            // listed: with days [30, 90], a value of 90 yields the template with {days} replaced
            // by "90", while 60 falls through.
            if (route.isNotEmpty() && days in supportedDays) {
                return route.replace("{days}", days.toString())
            }
        }
        if (days < 28) {
            return if (isTelegram) purchaseTelegram else purchaseWebsite
        }
        // For 90 days the range 88..93 matches at index 1, so purchase returns the month_3 entry,
        // or the default if it is empty. For 60 days no range matches, the index is -1, and the
        // default is returned.
        val index = PLAN_DAYS.indexOfFirst { days in it }
        return if (index >= 0) purchase(isTelegram, index) else {
            if (isTelegram) purchaseTelegram else purchaseWebsite
        }
    }

    companion object {
        /**
         * Position in this list is the index shared by byPlanWebsite, byPlanTelegram and
         * PLAN_DAYS, so their order must stay aligned.
         */
        val PLAN_KEYS = listOf("month_1", "month_3", "month_6", "month_12")

        /** Диапазоны дней для позиций PLAN_KEYS. */
        private val PLAN_DAYS = listOf(28..31, 88..93, 178..186, 360..366)

        /**
         * Проверка ссылки: https, без логина/пароля в адресе, есть хост.
         * Пустая строка допустима только при [allowEmpty].
         */
        fun checked(value: String?, allowEmpty: Boolean = false): String {
            // Null becomes an empty string, which passes only with allowEmpty. Otherwise it
            // reaches URI with no scheme and is rejected, so a missing required key fails the
            // whole parse.
            val link = value ?: ""
            if (allowEmpty && link.isEmpty()) return link
            val parsed = URI(link)
            if (parsed.scheme == "https" && parsed.rawUserInfo == null && !parsed.host.isNullOrEmpty()) {
                return link
            }
            // Any scheme other than https, embedded user info or a missing host throws
            // IllegalStateException. A malformed string has already thrown URISyntaxException from
            // the URI constructor.
            error("\u041d\u0443\u0436\u043d\u0430 HTTPS-\u0441\u0441\u044b\u043b\u043a\u0430 \u0431\u0435\u0437 \u043b\u043e\u0433\u0438\u043d\u0430 \u0438 \u043f\u0430\u0440\u043e\u043b\u044f \u0432 \u0430\u0434\u0440\u0435\u0441\u0435.")
        }

        /**
         * Returns null for a missing key, a null object or a JSON null; an object or array under
         * the key makes jsonPrimitive throw.
         */
        private fun parseStr(obj: JsonObject?, key: String): String? =
            obj?.get(key)?.jsonPrimitive?.contentOrNull

        /** Шаблон маршрута: https и {days}. */
        private fun parseRoutesTemplate(obj: JsonObject, key: String): String {
            val route = parseStr(obj, key).orEmpty()
            if (route.isEmpty()) return route
            if (route.contains("{days}")) {
                // Braces are not legal in java.net.URI, so the sample value 30 is substituted only
                // to validate the template. The unmodified template is returned.
                checked(route.replace("{days}", "30"))
                return route
            }
            error("\u0412 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0435 \u043d\u0435\u0442 {days}")
        }

        /** Тег app-links.json: отсутствие допустимо, некорректная ссылка — исключение. */
        private fun withAppLinksOpt(obj: JsonObject, key: String): String {
            // An absent or empty key yields an empty string, but a present invalid link throws
            // from checked.
            val value = parseStr(obj, key).orEmpty()
            return if (value.isEmpty()) value else checked(value)
        }

        private fun readAsset(context: Context, name: String): String =
            context.assets.open(name).bufferedReader().use { it.readText() }

        fun load(context: Context): AppLinks {
            // links.json is required, so a missing asset or an invalid link throws out of load.
            val base = parse(readAsset(context, "links.json"))
            // An invalid optional routes file does not block links.json.
            val routes = try { parseRoutes(readAsset(context, "purchase-routes.json")) } catch (_: Exception) { null }
            // A missing app-links.json becomes null, which withAppLinks treats as no overrides.
            val override = try { readAsset(context, "app-links.json") } catch (_: Exception) { null }
            return withAppLinks(base.copy(routes = routes), override)
        }

        fun parse(content: String): AppLinks {
            val root = rumiJson.parseToJsonElement(content).jsonObject
            val purchase = root["purchase"]?.jsonObject
            val byPlan = purchase?.get("byPlan")?.jsonObject

            return AppLinks(
                connectTelegram = checked(parseStr(root, "connectTelegram")),
                supportTelegram = checked(parseStr(root, "supportTelegram")),
                referralTelegram = checked(parseStr(root, "referralTelegram")),
                trafficPurchaseTelegram = checked(parseStr(root, "trafficPurchaseTelegram")),
                privacyWebsite = checked(parseStr(root, "privacyWebsite")),
                purchaseWebsite = checked(parseStr(purchase, "website")),
                purchaseTelegram = checked(parseStr(purchase, "telegram")),
                byPlanWebsite = PLAN_KEYS.map {
                    // Plan entries may be absent or empty and stay empty; purchase later swaps in
                    // the default link.
                    checked(parseStr(byPlan?.get(it)?.jsonObject, "website"), allowEmpty = true)
                },
                byPlanTelegram = PLAN_KEYS.map {
                    checked(parseStr(byPlan?.get(it)?.jsonObject, "telegram"), allowEmpty = true)
                },
            )
        }

        /** Разбор маршрутов покупки. При ошибке бросает исключение; [load] тогда оставляет маршруты пустыми. */
        fun parseRoutes(content: String): PurchaseRoutes {
            val root = rumiJson.parseToJsonElement(content).jsonObject
            // Entries that are not integers are dropped. If days is missing or not an array, the
            // list is empty and no route ever matches.
            val days = (root["days"] as? JsonArray)
                ?.mapNotNull { it.jsonPrimitive.contentOrNull?.toIntOrNull() }
                .orEmpty()
            val trialTelegram = (parseStr(root, "trialTelegram") ?: "").let {
                if (it.isEmpty()) it else checked(it)
            }
            // A missing or non-numeric trialDays becomes 0.
            val trialDays = parseStr(root, "trialDays")?.toIntOrNull() ?: 0
            val telegramArray = root["telegramDays"] as? JsonArray
            // Only values that are also in days and at least 28 are kept. When the key is absent,
            // the list is derived from days, so [7, 30, 90] gives [30, 90].
            val telegramDays = telegramArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toIntOrNull() }
                ?.filter { it in days && it >= 28 }
                ?: days.filter { it >= 28 }
            return PurchaseRoutes(
                website = parseRoutesTemplate(root, "website"),
                telegram = parseRoutesTemplate(root, "telegram"),
                days = days,
                trialTelegram = trialTelegram,
                trialDays = trialDays,
                telegramDays = telegramDays,
            )
        }

        /**
         * app-links.json переопределяет [privacyWebsite] (если тег задан),
         * [accountDeletionWebsite] и [termsWebsite]. Неразбираемый JSON игнорируется.
         */
        fun withAppLinks(links: AppLinks, override: String?): AppLinks {
            if (override == null) return links
            // Only JSON parse errors are swallowed here. An invalid link inside a well-formed file
            // still throws from withAppLinksOpt, out of withAppLinks and load.
            val root = try {
                rumiJson.parseToJsonElement(override).jsonObject
            } catch (_: Exception) {
                return links
            }
            // An absent privacyWebsite keeps the links.json value, but accountDeletionWebsite and
            // termsWebsite are replaced outright and become empty when absent.
            val privacy = withAppLinksOpt(root, "privacyWebsite")
            val accountDeletion = withAppLinksOpt(root, "accountDeletionWebsite")
            return links.copy(
                privacyWebsite = privacy.ifEmpty { links.privacyWebsite },
                accountDeletionWebsite = accountDeletion,
                termsWebsite = withAppLinksOpt(root, "termsWebsite"),
            )
        }
    }
}
