/*
 * Fetches a subscription's JSON configs from mirror endpoints, turns them into a ConfigResult and
 * keeps the last good body in an encrypted cache on disk. fetch walks candidates() in order,
 * sending the headers from requestBuilder(), and hands each body to parse(). parse keeps only
 * configs that pass ConfigBuilder's encryption check, or explains an empty answer as a stub
 * reason. Bodies fetched with persist=false wait in pending until commitPending(url) writes one of
 * them. saveCache and loadCache share a "timestamp tag" header line ahead of the sealed body, so a
 * cache from another link or past the allowed age is ignored.
 */
package com.bratevel.app.vpn

import android.content.Context
import com.bratevel.app.data.DeviceIdentity
import com.bratevel.app.data.SecretBox
import com.bratevel.app.data.SubscriptionKey
import com.bratevel.app.data.rumiJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * The pending map lives in this instance, so commitPending only sees bodies fetched through the
 * same instance.
 */
class SubscriptionConfigs(
    private val context: Context,
    private val http: OkHttpClient,
    private val box: SecretBox,
) {
    /**
     * The file sits in noBackupFilesDir, and a new File object is built from the path on every
     * access.
     */
    private val cacheFile get() = File(context.noBackupFilesDir, "sub.cache")

    // Метка кэша = первые 8 байт SHA-256 от ссылки подписки.
    private fun keyTag(subscriptionUrl: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(subscriptionUrl.trimEnd('/').trimStart('/').toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }

    /** Тела подписок, ещё не записанные в кэш: ждут commitPending. */
    private val pending = ConcurrentHashMap<String, String>()

    /**
     * Drops both the pending bodies and the file, so loadCache returns null until the next save.
     */
    fun clearCache() { pending.clear(); cacheFile.delete() }

    /** Записывает отложенное тело подписки в кэш и сбрасывает остальные отложенные. */
    fun commitPending(subscriptionUrl: String) {
        // Only the body for this link is saved; bodies fetched for any other link are discarded by
        // the clear that follows.
        pending.remove(subscriptionUrl)?.let { saveCache(subscriptionUrl, it) }
        pending.clear()
    }

    /**
     * Sent as User-Agent on every request built by requestBuilder, combining the device OS version
     * and model.
     */
    val userAgent: String
        get() = "RUMI/0.2.88 " +
            "(Android ${DeviceIdentity.INSTANCE.osVersion}; ${DeviceIdentity.INSTANCE.model}) Xray-core/26.3.27"

    /** Кэш годится, только если метка совпадает со ссылкой и он не старше maxAgeMs;
     *  open() может вернуть null. */
    fun loadCache(subscriptionUrl: String?, maxAgeMs: Long = 3 * DAY_MS): ConfigResult.Ok? = try {
        // Any read or format failure below falls through to the catch and yields null, for example
        // a missing file, or text with no newline where indexOf gives -1 and substring throws.
        val text = cacheFile.readText()
        val sep = text.indexOf('\n')
        // The header line is "<millis> <tag>"; limit 2 keeps everything after the first space as
        // the tag.
        val tag = text.substring(0, sep).split(' ', limit = 2)
        val ts = tag[0].toLong()
        // With the default of three days (259,200,000 ms), a cache written 260,000,000 ms ago is
        // rejected even if its tag matches.
        if (subscriptionUrl == null || tag.getOrNull(1) != keyTag(subscriptionUrl) ||
            System.currentTimeMillis() - ts > maxAgeMs) null else {
            // A body that box.open cannot unseal makes the whole function return null, the same as
            // a stale cache.
            val body = box.open(text.substring(sep + 1)) ?: return null
            // fetchedAt keeps the write time rather than now, so callers see the cache's real age;
            // a body that parses to a stub or a failure gives null.
            parse(body, persist = true, fetchedAt = ts, meta = SubMeta()) as? ConfigResult.Ok
        }
    } catch (_: Exception) { null }

    /**
     * Runs on the IO dispatcher and returns the first parsed result from any mirror, or a failure
     * once every candidate has errored.
     */
    suspend fun fetch(subscriptionUrl: String, persist: Boolean = true): ConfigResult =
        withContext(Dispatchers.IO) {
            var lastError: String? = null
            for (url in candidates(subscriptionUrl)) {
                try {
                    val request = requestBuilder(url).header("Accept", "application/json").build()
                    http.newCall(request).execute().use { response ->
                        val body = response.body.string()
                        // A 404 ends the search at once, without trying further mirrors.
                        if (response.code == 404) return@withContext ConfigResult.Failed(
                            "Подписка не найдена. Проверьте ссылку в Telegram-боте.", false
                        )
                        // Ошибка сервера: запоминаем и пробуем следующее зеркало.
                        if (!response.isSuccessful) {
                            lastError = "Сервер подписки ответил ошибкой ${response.code}"
                            // Leaves only the use block, so the loop moves on to the next
                            // candidate.
                            return@use
                        }
                        // The expire value comes from subscription-userinfo: "upload=0;
                        // expire=1700000000" gives 1700000000, and a missing header or match
                        // leaves it null.
                        val meta = SubMeta(
                            response.headers["announce"],
                            response.headers["subscription-userinfo"]
                                ?.let { Regex("expire=(\\d+)").find(it)?.groupValues?.get(1)?.toLongOrNull() },
                        )
                        // persist is false here because the cache write happens below, and only
                        // for an Ok result.
                        val result = parse(body, persist = false, fetchedAt = System.currentTimeMillis(), meta = meta)
                        if (result is ConfigResult.Ok) {
                            // Stub and failed parses never reach the cache or pending.
                            if (persist) saveCache(subscriptionUrl, body) else pending[subscriptionUrl] = body
                        }
                        // Any parsed result, including a stub or a failure, is returned without
                        // trying the other mirrors.
                        return@withContext result
                    }
                } catch (_: IOException) {
                    lastError = "Нет связи с сервером подписки"
                }
            }
            // Also reached when candidates is empty, as for an unparseable link, in which case the
            // default message is used.
            ConfigResult.Failed(lastError ?: "Нет связи с сервером подписки", true)
        }

    fun requestBuilder(url: String) = Request.Builder()
        .url(url)
        .header("User-Agent", userAgent)
        .header("x-hwid", DeviceIdentity.INSTANCE.hwid(context))
        .header("x-device-os", "Android")
        .header("x-ver-os", DeviceIdentity.INSTANCE.osVersion)
        .header("x-device-model", DeviceIdentity.INSTANCE.model)

    /** Эндпоинты подписки: тот же путь на зеркалах (SubscriptionKey.mirrors) с суффиксом /json;
     *  для неразборчивой ссылки — пустой список. */
    fun candidates(subscriptionUrl: String): List<String> {
        // This only validates the link; the parsed HttpUrl is discarded.
        subscriptionUrl.toHttpUrlOrNull() ?: return emptyList()
        // The trailing slash is trimmed so the suffix gives ".../json" rather than "...//json".
        return SubscriptionKey.mirrors(subscriptionUrl.trimEnd('/')).map { "$it/json" }
    }

    private fun saveCache(subscriptionUrl: String, raw: String) {
        try {
            // Writes "<millis> <tag>\n<sealed body>", the layout that loadCache splits on the
            // first newline.
            cacheFile.writeText("${System.currentTimeMillis()} ${keyTag(subscriptionUrl)}\n${box.seal(raw)}")
        } catch (_: Exception) { /* некритично */ }
    }

    fun parse(
        body: String,
        persist: Boolean = false,
        fetchedAt: Long = System.currentTimeMillis(),
        meta: SubMeta = SubMeta(),
    ): ConfigResult {
        val configs = try {
            // A top-level array keeps only its object elements; any other JSON value gives an
            // empty list and so ends as an UNKNOWN stub.
            when (val root = rumiJson.parseToJsonElement(body)) {
                is JsonArray -> root.filterIsInstance<JsonObject>()
                is JsonObject -> listOf(root)
                else -> emptyList()
            }
        } catch (_: Exception) {
            // Only malformed JSON reaches here.
            return ConfigResult.Failed("Сервер вернул непонятный ответ", false)
        }
        val withOutbounds = configs.filter { ConfigBuilder.hasProxyOutbounds(it) }
        val encrypted = withOutbounds.filter { ConfigBuilder.encryptedOnly(it) }
        // Configs that have proxy outbounds but none that are encrypted are a hard failure rather
        // than a stub.
        if (withOutbounds.isNotEmpty() && encrypted.isEmpty()) return ConfigResult.Failed(
            "В подписке нет серверов с шифрованием. Напишите в поддержку RUMI.", false
        )
        if (encrypted.isEmpty()) {
            // Пустая подписка = заглушка панели: причину ищем в remarks.
            val blob = configs.joinToString(" ") { ConfigBuilder.remarks(it) }.lowercase()
            // Remarks from all configs are joined and lowercased, and the first phrase found wins
            // in this order: remarks "Лимит устройств: 3" give DEVICE_LIMIT even if another phrase
            // also appears.
            val reason = when {
                "лимит устройств" in blob -> StubReason.DEVICE_LIMIT
                "подписка закончилась" in blob -> StubReason.EXPIRED
                "трафик закончился" in blob -> StubReason.TRAFFIC
                "отключена" in blob -> StubReason.DISABLED
                "не поддерживается" in blob -> StubReason.NO_HWID
                "серверов пока нет" in blob -> StubReason.NO_HOSTS
                else -> StubReason.UNKNOWN
            }
            return ConfigResult.Stub(reason, meta)
        }
        val geo = encrypted.mapIndexed { i, config ->
            val name = ConfigBuilder.remarks(config)
            // Each config's position in the encrypted list is passed with its remarks, so geo
            // stays index-aligned with the configs.
            LocationNames.INSTANCE.parse(name, i)
        }
        return ConfigResult.Ok(encrypted, geo, fetchedAt, persist, meta)
    }

    companion object {
        /**
         * 86,400,000 ms in one day.
         */
        private const val DAY_MS = 24 * 3600 * 1000L
    }
}
