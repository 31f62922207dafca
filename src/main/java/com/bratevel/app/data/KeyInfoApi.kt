/*
 * Fetches key details from each mirror derived from the subscription URL in turn, running the
 * blocking calls on the IO dispatcher. Requests are built through configs and executed. Each
 * response is mapped to the sealed Result, and JSON bodies are read by the companion parser, which
 * the instance method also exposes. The retryable flag lives across loop iterations and carries
 * the kind of the most recent error status into the final Failed.
 */
package com.bratevel.app.data

import android.content.Context
import com.bratevel.app.vpn.SubscriptionConfigs
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient

/**
 * Запрос сведений о ключе: GET <зеркало>/info.
 *  • 404                                   → ключ не найден;
 *  • 2xx с JSON                            → [Result.Ok] с isFound, userStatus
 *    и expiresAt (ISO-8601, в миллисекундах);
 *  • 2xx с нераспознаваемым телом          → [Result.Failed] (network = false);
 *  • прочие коды и сетевые ошибки          → следующее зеркало, а если зеркала
 *    кончились — [Result.Failed]; network = true, если последний ответ был
 *    5xx/429 или ответов не было вовсе.
 */
class KeyInfoApi(
    private val context: Context,
    private val http: OkHttpClient,
    private val configs: SubscriptionConfigs,
) {
    sealed interface Result {
        data class Ok(val found: Boolean, val status: String?, val expiresAt: Long?) : Result
        data class Failed(val network: Boolean) : Result
    }

    suspend fun info(url: String): Result = withContext(Dispatchers.IO) {
        // Обходим зеркала по очереди; первый содержательный ответ вернём.
        var retryable = true
        for (base in SubscriptionKey.mirrors(url)) {
            val request = configs.requestBuilder("$base/info")
                .header("Accept", "application/json")
                .build()
            // attempt is null only for a non-404 error status, which moves the loop to the next
            // mirror. A 404 or any 2xx ends the search, even when the 2xx body fails to parse.
            val attempt = try {
                http.newCall(request).execute().use { response ->
                    when {
                        response.code == 404 -> Result.Ok(false, null, null)
                        response.isSuccessful -> parse(response.body.string()) ?: Result.Failed(false)
                        // 5xx/429 — временная ошибка, повтор имеет смысл.
                        else -> {
                            // Overwritten on every such status, so only the last one counts. For
                            // example, 503 on one mirror and then 403 on the next gives
                            // Failed(false). An IOException leaves the flag unchanged.
                            retryable = response.code >= 500 || response.code == 429
                            null
                        }
                    }
                }
            } catch (_: IOException) {
                continue // сетевая ошибка — пробуем следующее зеркало.
            }
            if (attempt != null) return@withContext attempt
        }
        Result.Failed(retryable)
    }

    fun parse(body: String): Result.Ok? = Companion.parse(body)

    companion object {
        fun parse(body: String): Result.Ok? = try {
            // A body that is not a JSON object throws here, and the whole parse returns null.
            val root = rumiJson.parseToJsonElement(body).jsonObject
            // Ответ обёрнут в `response`; читаем оба варианта для устойчивости.
            val obj = (root["response"] as? JsonObject) ?: root
            // Without an isFound boolean, the presence of a user key decides.
            val found = obj["isFound"]?.jsonPrimitive?.booleanOrNull ?: (obj["user"] != null)
            val user = obj["user"] as? JsonObject
            val expiresAt = user?.get("expiresAt")?.jsonPrimitive?.contentOrNull
                ?.let {
                    try {
                        Instant.parse(it).toEpochMilli()
                    } catch (_: Exception) {
                        null
                    }
                }
            val status = user?.get("userStatus")?.jsonPrimitive?.contentOrNull
            // found also requires a user object, so {"isFound":true} yields Ok(false, null, null).
            // An unparsable expiresAt only becomes null and does not reject the response.
            Result.Ok(found && user != null, status, expiresAt)
        } catch (_: Exception) {
            null
        }
    }
}
