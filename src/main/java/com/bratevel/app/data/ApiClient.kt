/*
 * Sends JSON requests over HTTP to a list of base URLs, attaches and renews the session's bearer
 * token, and turns failures into ApiException with Russian text for the user. The main path is
 * request: ensureFresh may call refresh, raw runs the network loop over the bases, and a 401 gets
 * one refresh and one retry; json and ok add status checks, errorFor and decode. baseIndex and
 * entryReadyAtNanos are shared by all calls, so each loop starts at the base that last answered.
 * Mutations first pass through prepareWriteEntry, which probes the bases and pins one that works.
 * An identity generation read at the start is checked repeatedly, so a request begun under one
 * account never saves or clears another account's session.
 */
package com.bratevel.app.data

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * bases gives the rotation order. reserveBase has an effect only when it also appears in bases.
 * onSessionEnded runs only after endSession has actually cleared the stored session.
 */
class ApiClient(
    private val bases: List<String>,
    private val sessions: SessionStore,
    private val http: OkHttpClient,
    private val userAgent: String,
    private val reserveBase: String? = null,
    private val onSessionEnded: () -> Unit,
) {
    /**
     * A marker for one attempt, attached as a request tag. Only the network interceptor of
     * singleUseAuthHttp sets transportStarted, so on requests sent through plain http it stays
     * false.
     */
    class RequestProgress {
        @Volatile
        var transportStarted: Boolean = false
    }

    /**
     * Index where the next loop over bases starts. It is written after a response is accepted or a
     * probe succeeds. The loop wraps with modulo: with 3 bases and baseIndex 2, offsets 0, 1, 2
     * visit bases 2, 0, 1.
     */
    @Volatile
    private var baseIndex = 0

    /**
     * System.nanoTime of the last successful probe, where 0 means nothing is pinned. Any failed
     * attempt, and a GET 5xx that moves on to another base, resets it to 0.
     */
    @Volatile
    private var entryReadyAtNanos: Long = 0L

    /**
     * Serialises token exchanges, so that parallel requests hitting expiry or 401 at the same time
     * exchange the refresh token only once.
     */
    private val refreshLock = Mutex()
    /**
     * Serialises entry probes, so concurrent mutations do not probe the bases in parallel.
     */
    private val entryLock = Mutex()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * With redirects off, a 3xx from a base counts as not 200 and the next base is probed.
     * callTimeout caps each whole probe at 6 seconds.
     */
    private val entryProbeHttp = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(6, TimeUnit.SECONDS)
        .build()
    /**
     * retryOnConnectionFailure is off so that OkHttp does not resend a one-time body by itself;
     * only the loop in raw decides whether to retry.
     */
    private val singleUseAuthHttp = http.newBuilder()
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        // Сетевой перехватчик срабатывает только после установки соединения:
        // отмечаем, что запрос мог начать передаваться на сервер.
        .addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                // Requests without a RequestProgress tag get null here, and nothing is marked.
                request.tag(RequestProgress::class)?.transportStarted = true
                return chain.proceed(request)
            }
        })
        .build()

    // Прерывает запрос, если за время его выполнения сменился аккаунт.
    internal fun checkIdentity(expectedGeneration: Long?) {
        // A null generation skips the check; unauthenticated calls pass null. The 409 is raised
        // locally, not by the server.
        expectedGeneration?.let { generation ->
            if (sessions.identityGeneration != generation) {
                throw ApiException(409, "Аккаунт изменился. Повторите действие в текущем аккаунте")
            }
        }
    }

    // Тело ошибки: {"detail": "..."} либо {"detail": {"message"| "error": ...}}.
    private fun detailOf(body: String): String? = try {
        // A body that is not JSON, not an object, or has no usable detail gives null, and
        // humanMessage then falls back to the text for the status. For example,
        // {"detail":{"error":"x"}} gives x when message is absent.
        val obj = rumiJson.parseToJsonElement(body).jsonObject
        when (val d = obj["detail"]) {
            is JsonPrimitive -> d.contentOrNull
            is JsonObject -> (d["message"] as? JsonPrimitive)?.contentOrNull
                ?: (d["error"] as? JsonPrimitive)?.contentOrNull
            else -> null
        }
    } catch (_: Exception) {
        null
    }

    /** Очищает сессию, если поколение identity не сменилось, и сообщает о завершении сессии. */
    private fun endSession(expectedGeneration: Long) {
        // A false result from clearIfCurrent means the stored session belongs to another
        // generation, and the callback is not fired.
        if (sessions.clearIfCurrent(expectedGeneration)) onSessionEnded()
    }

    private suspend fun ensureFresh(expectedGeneration: Long): Session? {
        val session = sessions.getIfCurrent(expectedGeneration) ?: return null
        // The token is renewed 60 seconds early. With accessExpiresAt at T, any call from T-60000
        // ms onward goes to refresh; a token with 90 s left is used as is.
        if (System.currentTimeMillis() < session.accessExpiresAt - 60_000) return session
        return refresh(session, expectedGeneration)
    }

    // Ошибка установки соединения: запрос не был передан серверу.
    private fun isConnectFailure(error: IOException?): Boolean =
        error is UnknownHostException ||
            error is ConnectException ||
            error is NoRouteToHostException ||
            error is SSLHandshakeException

    // Перед мутацией, если резервный base входит в список, проверяем `/landing/rumi`
    // (200 и JSON с tariffs и payment_methods) и закрепляем рабочий base на 15 секунд.
    private suspend fun prepareWriteEntry(expectedGeneration: Long?) = entryLock.withLock {
        // Probing happens only when a reserve base is configured and is part of bases.
        val reserve = reserveBase ?: return@withLock
        if (reserve !in bases) return@withLock
        // The pin lasts 15_000_000_000 ns, which is 15 s. nanoTime is monotonic, so changes to the
        // wall clock do not extend or cut it short.
        if (entryReadyAtNanos != 0L && System.nanoTime() - entryReadyAtNanos < 15_000_000_000L) return@withLock
        // Starting at baseIndex means the base that is already preferred gets probed first.
        val start = baseIndex; var success = false
        for (offset in bases.indices) {
            // execute blocks, so cancellation is checked between probes to stop the loop early.
            currentCoroutineContext().ensureActive()
            checkIdentity(expectedGeneration)
            val candidate = (start + offset) % bases.size
            val request = Request.Builder()
                .url(bases[candidate] + "/landing/rumi")
                .header("User-Agent", userAgent)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .method("GET", null)
                .build()
            try {
                entryProbeHttp.newCall(request).execute().use { response ->
                    if (response.code == 200) {
                        // A body that is not a JSON object throws IllegalArgumentException, which
                        // is caught below, and the next base is tried.
                        val obj = rumiJson.parseToJsonElement(response.body.string()).jsonObject
                        if (obj["tariffs"] is JsonArray && obj["payment_methods"] is JsonArray) {
                            // Identity is rechecked before writing the pin, so a probe that
                            // finishes after an account switch does not pin a base for the new
                            // account.
                            checkIdentity(expectedGeneration)
                            baseIndex = candidate
                            entryReadyAtNanos = System.nanoTime()
                            success = true
                        }
                    }
                }
            } catch (cancel: IOException) {
                // An I/O failure moves on to the next base, but if the coroutine was cancelled,
                // ensureActive throws instead.
                currentCoroutineContext().ensureActive()
            } catch (invalid: IllegalArgumentException) {
            }
            if (success) break
        }
        // When no base passes the probe, the mutation is never sent and the caller gets a NETWORK
        // error.
        if (!success) throw ApiException(
            status = 0,
            message = "Нет связи с сервером. Проверьте интернет и повторите",
            kind = ApiException.Kind.NETWORK,
        )
    }

    /**
     * Runs on Dispatchers.IO because execute blocks. It returns Raw for any HTTP status, and
     * throws only when no acceptable response was obtained.
     */
    private suspend fun raw(
        method: String,
        path: String,
        body: JsonElement?,
        token: String?,
        expectedGeneration: Long? = null,
    ): Raw = withContext(Dispatchers.IO) {
        // Одноразовые POST авторизации повторяются на другом base только при доказанной
        // ошибке соединения, пока запрос не начал передаваться.
        val isMutation = method != "GET"
        // The query string is ignored, so "/auth/refresh?x" still counts as single-use.
        val singleUseAuth = method == "POST" && path.substringBefore('?') in SINGLE_USE_AUTH_PATHS
        // Only mutations pay for the probe; GET uses baseIndex as it stands.
        if (isMutation) prepareWriteEntry(expectedGeneration)
        // The start is captured once, so writes to baseIndex by parallel calls do not disturb this
        // loop's order.
        val start = baseIndex; var lastError: IOException? = null
        // Мутация, которая могла дойти до сервера, требует сверки состояния перед повтором.
        var mayExist = false
        for (offset in bases.indices) {
            checkIdentity(expectedGeneration)
            val candidate = (start + offset) % bases.size
            val builder = Request.Builder()
                .url(bases[candidate] + path)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
            token?.let { builder.header("Authorization", "Bearer $it") }
            // A GET or DELETE with no body sends none. Any other method with a null body sends
            // "{}", so a POST with null sends {}.
            val text = body?.toString() ?: if (method == "GET" || method == "DELETE") null else "{}"
            val content = text?.let {
                val plain = it.toRequestBody(jsonType)
                if (singleUseAuth) SingleUseAuthBody(plain) else plain
            }
            builder.method(method, content)
            // A fresh marker per attempt keeps one attempt's transport flag from leaking into the
            // next.
            val progress = RequestProgress()
            builder.tag(RequestProgress::class, progress)
            var responded = false
            try {
                val client = if (singleUseAuth) singleUseAuthHttp else http
                val httpResponse = client.newCall(builder.build()).execute()
                // Set before the body is read, so a failure while reading the body still counts as
                // responded, and a mutation is treated as possibly applied.
                responded = true
                val response = httpResponse.use {
                    // The body is read in full inside use, so the connection is released. Only the
                    // first Retry-After value is parsed.
                    val result = Raw(
                        it.code,
                        it.body.string(),
                        retryAfter(it.headers.values("Retry-After").firstOrNull()),
                    )
                    // Throws inside use, which closes the response, so a result meant for a
                    // previous account is never returned.
                    checkIdentity(expectedGeneration)
                    // GET с ответом 5xx пробуем на следующем base; мутации не повторяем.
                    if (method == "GET" && it.code >= 500 && offset < bases.lastIndex) {
                        // Следующая мутация заново проверит entry.
                        entryReadyAtNanos = 0L
                        // null means try the next base. With 3 bases, a GET that gets 503 at
                        // offsets 0 and 1 moves on, and a 503 at offset 2 is returned as the
                        // result.
                        null
                    } else {
                        // Any accepted response, whatever its status, makes its base the start for
                        // later calls.
                        baseIndex = candidate
                        result
                    }
                }
                // Continuing skips the failure handling below, so lastError and mayExist keep
                // their values from earlier attempts.
                if (response == null) continue
                return@withContext response
            } catch (e: IOException) {
                // Kept for classifying the failure after the loop ends.
                lastError = e
            }
            // Cancellation during execute can surface as an IOException; this rethrows it instead
            // of trying another base.
            currentCoroutineContext().ensureActive()
            entryReadyAtNanos = 0L
            // Одноразовый POST авторизации повторяем, только если ответа не было, передача не
            // начиналась и соединение не установилось. Остальные запросы повторяем для GET
            // либо при ошибке соединения или TLS.
            val handshakeFailed = isConnectFailure(lastError)
            // All three conditions must hold. On plain http transportStarted is never set, so
            // there it depends only on responded and the kind of connect failure.
            val unsent = !responded && !progress.transportStarted && handshakeFailed
            // Each failed attempt overwrites mayExist, so only the last failed attempt decides the
            // final error.
            mayExist = !unsent
            // For example, a POST to /auth/email/code/verify that fails with ConnectException is
            // retried on the next base, while a read timeout stops the loop. An ordinary POST is
            // retried on connect or TLS failures, and a GET is retried on any I/O error.
            val retryAllowed = if (singleUseAuth) unsent
                else method == "GET" || handshakeFailed || lastError is SSLException
            if (!retryAllowed) break
        }
        // A mutation that may have reached the server gets its own message, with kind TIMEOUT when
        // the last error was an InterruptedIOException.
        if (isMutation && mayExist) throw ApiException(
            status = 0,
            message = "Связь оборвалась. Действие могло выполниться — обновите данные перед повтором",
            kind = if (lastError is InterruptedIOException) ApiException.Kind.TIMEOUT else ApiException.Kind.NETWORK,
        )
        // SocketTimeoutException is an InterruptedIOException, so read and connect timeouts land
        // here.
        if (lastError is InterruptedIOException) throw ApiException(
            status = 0,
            message = "Сервер долго не отвечает. Попробуйте ещё раз",
            kind = ApiException.Kind.TIMEOUT,
        )
        throw ApiException(
            status = 0,
            message = "Нет связи с сервером. Проверьте интернет и повторите",
            kind = ApiException.Kind.NETWORK,
        )
    }

    // Обмен refresh-токена под замком. Если пока ждали lock, access-токен уже обновил
    // параллельный запрос — возвращаем свежую сессию без второго обмена.
    private suspend fun refresh(failed: Session, expectedGeneration: Long): Session? = refreshLock.withLock {
        // If the account changed while this call waited for the lock, null is returned and nothing
        // is exchanged.
        val current = sessions.getIfCurrent(expectedGeneration) ?: return null
        // A different token that is not near expiry means another caller already refreshed while
        // this one waited; that session is reused.
        if (current.accessToken != failed.accessToken &&
            System.currentTimeMillis() < current.accessExpiresAt - 60_000
        ) return current
        // Without a refresh token the session cannot be renewed, so it is ended.
        val refresh = current.refreshToken ?: run {
            endSession(expectedGeneration); return null
        }
        // The exchange calls raw directly, not request, so a 401 here never recurses into refresh.
        // Its path is single-use, so it is retried on another base only when it was surely not
        // sent.
        val rawResponse = raw(
            "POST",
            "/auth/refresh",
            buildJsonObject { put("refresh_token", refresh) },
            null,
            expectedGeneration,
        )
        if (rawResponse.status !in 200..299) {
            // 401/403/422 завершают сессию; прочие ошибки пробрасываются, сессия остаётся.
            when (rawResponse.status) {
                // Only these statuses end the session. Any other failure is thrown, and the stored
                // session stays.
                401, 403, 422 -> {
                    endSession(expectedGeneration); return null
                }

                else -> throw errorFor(rawResponse)
            }
        }
        // A malformed body throws ApiException before anything is saved.
        val response: AuthResponse = decode(AuthResponse.serializer(), rawResponse.body, 200)
        // Сохраняем ответ только для текущей identity.
        if (!sessions.saveIfCurrent(response, expectedGeneration, refresh)) return null
        // Reading the store again returns exactly the session that was persisted.
        return sessions.getIfCurrent(expectedGeneration)
    }

    // Пустое тело трактуем как {}; ошибка разбора становится понятной ApiException,
    // а не сырой ошибкой сериализации.
    fun <T> decode(deserializer: KSerializer<T>, body: String, status: Int = 200): T = try {
        // A blank body becomes "{}", so an empty 2xx response decodes into a type whose fields all
        // have defaults. Any decoding exception is replaced, keeping the given status.
        rumiJson.decodeFromString(deserializer, body.ifBlank { "{}" })
    } catch (_: Exception) {
        throw ApiException(status, "Сервер вернул непонятный ответ. Обновите приложение или попробуйте позже")
    }

    fun errorFor(response: Raw): ApiException {
        val detail = detailOf(response.body)
        val status = response.status
        // The message for the user comes from humanMessage; detailProof and retryAfter below are
        // passed on separately.
        val message = humanMessage(status, detail)
        // Для 428 отдаём полное тело ответа, иначе — detail.
        val detailProof = if (status == 428) response.body else detail
        // Retry-After учитываем только для 429 и в границах 1..86400 секунд.
        val retryAfter = response.retryAfterSeconds
            ?.takeIf { status == 429 && it in 1..RETRY_AFTER_MAX }
        // raw already bounds Retry-After, and here it is also limited to 429. A 503 with
        // Retry-After 30 carries retryAfter null.
        return ApiException(status, message, detailProof, retryAfterSeconds = retryAfter)
    }

    // Запрос с разбором JSON-ответа; не-2xx становится ApiException.
    suspend fun <T> json(
        method: String,
        path: String,
        deserializer: KSerializer<T>,
        body: JsonElement? = null,
        auth: Boolean = true,
    ): T {
        // With auth on, a 401 has already been through one refresh and retry inside request.
        val response = request(method, path, body, auth)
        if (response.status !in 200..299) throw errorFor(response)
        // The actual status, for example 201, is passed so that a decoding error reports it.
        return decode(deserializer, response.body, response.status)
    }

    // Запрос с отдельным токеном входа: он не проходит через ensureFresh/refresh;
    // из мутаций допустим только POST /auth/android/checkout/target.
    suspend fun <T> jsonWithLoginToken(
        path: String,
        token: String,
        deserializer: KSerializer<T>,
        method: String = "GET",
        body: JsonElement? = null,
    ): T {
        // Any other method or path throws IllegalArgumentException before a request is made.
        require(method == "GET" || (method == "POST" && path == "/auth/android/checkout/target"))
        // The generation is captured so an account switch aborts the call. This token is never
        // refreshed, and a 401 comes back as an ordinary error.
        val generation = sessions.identityGeneration
        val response = raw(method, path, body, token, generation)
        if (response.status !in 200..299) throw errorFor(response)
        return decode(deserializer, response.body, 200)
    }

    /**
     * Same status handling as json, but the body is discarded.
     */
    suspend fun ok(method: String, path: String, body: JsonElement? = null, auth: Boolean = true) {
        val response = request(method, path, body, auth)
        if (response.status !in 200..299) throw errorFor(response)
    }

    // Если сервер вернул 401, токен один раз принудительно обновляется и запрос повторяется.
    suspend fun request(method: String, path: String, body: JsonElement? = null, auth: Boolean = true): Raw {
        // Unauthenticated calls pass a null generation, so no identity checks apply.
        if (!auth) return raw(method, path, body, null, null)
        // Поколение identity фиксируется до refresh, чтобы не очистить сессию другого аккаунта.
        val expectedGeneration = sessions.identityGeneration
        // null, meaning no current session or a failed refresh, becomes a local 401.
        val session = ensureFresh(expectedGeneration)
            ?: throw ApiException(401, "Сессия закончилась. Войдите снова")
        val response = raw(method, path, body, session.accessToken, expectedGeneration)
        // Every status other than 401, errors included, goes back to the caller as is.
        if (response.status != 401) return response
        // The session that was used is passed in, so if another call already refreshed, its fresh
        // token is reused.
        val refreshed = refresh(session, expectedGeneration)
            ?: throw ApiException(401, "Сессия закончилась. Войдите снова")
        val retried = raw(method, path, body, refreshed.accessToken, expectedGeneration)
        if (retried.status != 401) return retried
        // Успешный refresh + 401 на новом токене = сессия мертва, а не «повторить».
        endSession(expectedGeneration)
        throw ApiException(401, "Сессия закончилась. Войдите снова")
    }

    /**
     * retryAfterSeconds has already passed through retryAfter, so it is null or within 1..86400.
     */
    data class Raw(
        val status: Int,
        val body: String,
        val retryAfterSeconds: Long? = null,
    )

    companion object {
        /**
         * 86_400 seconds is one day.
         */
        private const val RETRY_AFTER_MAX = 86_400L

        // POST-запросы авторизации с одноразовым телом.
        private val SINGLE_USE_AUTH_PATHS = setOf(
            "/auth/deeplink/poll",
            "/auth/deeplink/confirm",
            "/auth/email/code/verify",
            "/auth/telegram/oidc",
            "/auth/refresh",
            "/auth/oauth/google/native/callback",
        )

        // Известные detail сервера и их перевод; проверяются по порядку.
        private val KNOWN: List<Pair<Regex, String>> = listOf(
            Regex("too many requests|rate limit") to
                "Слишком много попыток. Подождите минуту и повторите",
            Regex("administrator accounts") to
                "Для администраторов этот способ недоступен — войдите через Telegram",
            Regex("deactivated|not active") to
                "Аккаунт отключён. Напишите в поддержку",
            Regex("no subscription found|subscription not found") to
                "Подписка не найдена",
            Regex("trial already used") to
                "Пробный период уже был использован",
            Regex("trial is not available") to
                "Пробный период недоступен для этого аккаунта",
            Regex("you already have an active subscription") to
                "У вас уже есть действующая подписка",
            Regex("token expired or not found|token already consumed|invalid token state") to
                "Код устарел или уже использован",
            Regex("you already have an open ticket") to
                "У вас уже есть открытое обращение — продолжите переписку в нём",
            Regex("device not found") to
                "Устройство уже отключено",
        )

        /**
         * Statuses missing from this map fall back in humanMessage to the 500 text or the 400
         * text.
         */
        private val BY_STATUS = mapOf(
            400 to "Не удалось выполнить действие. Проверьте данные и повторите",
            401 to "Сессия закончилась. Войдите снова",
            403 to "Для этого действия недостаточно прав",
            404 to "Данные не найдены",
            409 to "Действие уже выполняется. Обновите данные",
            410 to "Код устарел",
            422 to "Проверьте введённые данные",
            429 to "Слишком много попыток. Подождите минуту и повторите",
            500 to "На сервере произошла ошибка. Попробуйте позже",
            502 to "Сервис временно недоступен. Попробуйте позже",
            503 to "Сервис временно недоступен. Попробуйте позже",
            504 to "Сервер не успел ответить. Попробуйте позже",
        )

        // Retry-After в секундах: только цифры и границы 1..86400, иначе null.
        internal fun retryAfter(header: String?): Long? =
            header?.trim()
                ?.takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }
                ?.toLongOrNull()
                ?.takeIf { it in 1..RETRY_AFTER_MAX }

        // Текст ошибки для пользователя: известный detail, затем короткий русский detail,
        // затем текст по статусу.
        fun humanMessage(status: Int, detail: String?): String {
            // A null detail becomes the empty string, which matches no pattern and has no Cyrillic
            // letter.
            val raw = detail.orEmpty()
            // The first matching pattern wins. Matching is a case-sensitive substring search, so
            // "Rate limit" with a capital R does not match.
            KNOWN.firstOrNull { (pattern, _) -> pattern.containsMatchIn(raw) }?.let { return it.second }
            // Короткий detail на русском показываем как есть.
            if (Regex("[а-яё]", RegexOption.IGNORE_CASE).containsMatchIn(raw) && raw.length < 300) return raw
            // Unknown statuses fall back by range: 418 gives the 400 text and 507 gives the 500
            // text.
            return BY_STATUS[status] ?: BY_STATUS.getValue(if (status >= 500) 500 else 400)
        }
    }
}
