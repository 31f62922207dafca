/*
 * Wraps the account backend's HTTP endpoints as suspend calls on the shared ApiClient: most
 * methods pass a method, path and serializer to api.json, or use api.ok where no body is decoded.
 * Request bodies are built by fields from string pairs, or by hand where a list of legal documents
 * must be sent. The email, Telegram deep-link, Telegram OIDC and Google native login flows each
 * end in an AuthResponse that the caller must pass to saveSession. Google login takes two steps:
 * googleAuthorization sends the PKCE code challenge, then googleExchange returns the state and
 * verifier kept in the callback's pending part.
 */
package com.bratevel.app.data

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * API запросы личного кабинета. Тонкие помощники
 * [ApiClient.json]/[ApiClient.ok] оставляют сами эндпоинты декларативными.
 */
class AccountApi(private val api: ApiClient, private val sessions: SessionStore) {

    suspend fun profile(): UserDto = api.json("GET", "/auth/me", UserDto.serializer())
    suspend fun subscription(): SubscriptionInfo = api.json("GET", "/subscription/info", SubscriptionInfo.serializer())
    suspend fun bypass(): BypassInfo = api.json("GET", "/subscription/bypass", BypassInfo.serializer())
    suspend fun devices(): DevicesResponse = api.json("GET", "/subscription/devices", DevicesResponse.serializer())
    suspend fun transactions(): TransactionsPage =
        api.json("GET", "/balance/transactions?per_page=20&page=1", TransactionsPage.serializer())
    suspend fun trial(): TrialInfo = api.json("GET", "/subscription/trial", TrialInfo.serializer())
    /**
     * Activating the trial posts an empty JSON object instead of sending no body.
     */
    suspend fun activateTrial() = api.ok("POST", "/subscription/trial", JsonObject(emptyMap()))
    suspend fun referral(): ReferralInfo = api.json("GET", "/referral", ReferralInfo.serializer())

    /**
     * The hardware id is form-encoded into the path, so a slash in it cannot change the route;
     * URLEncoder also turns a space into a plus sign.
     */
    suspend fun removeDevice(hwid: String) = api.ok(
        "DELETE",
        "/subscription/devices/" + java.net.URLEncoder.encode(hwid, "UTF-8"),
    )

    suspend fun getDevicePrice(devices: Int): DevicePriceQuote {
        // Values outside 1..100 throw IllegalArgumentException before any request is made, so 0 or
        // 101 never reach the server.
        require(devices in 1..100) {
            "Количество дополнительных мест должно быть от 1 до 100"
        }
        return api.json(
            "GET",
            "/subscription/devices/price?devices=$devices",
            DevicePriceQuote.serializer(),
        )
    }

    /** Загружает профиль и обновляет пользователя в хранилище сессий. */
    suspend fun me(): UserDto = profile().also { sessions.updateUser(it) }

    /**
     * The returned token is later checked with pollToken until the login completes or expires.
     */
    suspend fun requestTelegramToken(): DeepLinkToken =
        api.json("POST", "/auth/deeplink/request", DeepLinkToken.serializer(), auth = false)

    /** Прямой начальный fetch с токеном из ответа входа, не требует текущей локальной сессии. */
    suspend fun subscriptionForLogin(response: AuthResponse): SubscriptionInfo =
        api.jsonWithLoginToken(
            "/subscription/info",
            response.accessToken,
            SubscriptionInfo.serializer(),
        )

    suspend fun pollToken(token: String): PollResult {
        // The raw response is read here instead of calling api.json, because 202 and 410 are
        // normal outcomes for this endpoint and not errors.
        val raw = api.request("POST", "/auth/deeplink/poll", fields("token" to token), auth = false)
        return when (raw.status) {
            202 -> PollResult.Pending
            410 -> PollResult.Expired
            // Only a 200 status carries a body, which is decoded as an AuthResponse; any other
            // status is turned into the client's error and thrown.
            200 -> PollResult.Done(api.decode(AuthResponse.serializer(), raw.body))
            else -> throw api.errorFor(raw)
        }
    }

    suspend fun confirmToken(token: String) = api.ok(
        "POST",
        "/auth/deeplink/confirm",
        fields("token" to token),
    )

    /** null, если Telegram OIDC выключен, клиент не совпадает или запрос не удался. */
    suspend fun telegramNativeConfiguration(): TelegramNativeConfig? = try {
        // The configuration is kept only when OIDC is enabled and its client id equals the
        // built-in one; otherwise takeIf yields null.
        api.json("GET", "/branding/telegram-widget", TelegramNativeConfig.serializer(), auth = false)
            .takeIf { configuration ->
                configuration.oidcEnabled && configuration.oidcClientId == TELEGRAM_OIDC_CLIENT_ID
            }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, while every other failure is
        // folded into null.
        throw error
    } catch (_: Exception) {
        null
    }

    suspend fun telegramOidcLogin(idToken: String, acceptedDocuments: List<String>): AuthResponse {
        val body = mutableMapOf<String, JsonElement>(
            "id_token" to JsonPrimitive(idToken),
        )
        // The accepted_legal_documents key is left out when the list is empty, unlike
        // googleAuthorization, which always sends the array.
        if (acceptedDocuments.isNotEmpty()) {
            body["accepted_legal_documents"] = JsonArray(acceptedDocuments.map { JsonPrimitive(it) })
        }
        return api.json(
            "POST",
            "/auth/telegram/oidc",
            AuthResponse.serializer(),
            JsonObject(body),
            auth = false,
        )
    }

    suspend fun googleAvailable(): Boolean {
        val providers = api.json(
            "GET",
            "/auth/oauth/providers",
            LoginProviders.serializer(),
            auth = false,
        )
        // A null providers list counts as empty, so Google is reported unavailable; the name must
        // equal the lowercase google exactly.
        return providers.providers.orEmpty().any { it.name == "google" }
    }

    suspend fun googleAuthorization(
        codeChallenge: String,
        acceptedDocuments: List<String>,
    ): GoogleAuthorization {
        // accepted_legal_documents is always present here, as an empty array when nothing was
        // accepted.
        val body = buildJsonObject {
            put("app_bundle_id", GOOGLE_NATIVE_APP_BUNDLE_ID)
            put("redirect_uri", GOOGLE_NATIVE_REDIRECT_URI)
            put("code_challenge", codeChallenge)
            put(
                "accepted_legal_documents",
                JsonArray(acceptedDocuments.map { JsonPrimitive(it) }),
            )
        }
        return api.json(
            "POST",
            "/auth/oauth/google/native/authorize",
            GoogleAuthorization.serializer(),
            body,
            auth = false,
        )
    }

    suspend fun googleExchange(callback: GoogleCallback): AuthResponse {
        // Under PKCE the verifier must be the one whose challenge was sent through
        // googleAuthorization, and state must match that same pending request.
        val body = buildJsonObject {
            put("state", callback.pending.state)
            put("code", callback.code)
            put("code_verifier", callback.pending.verifier)
        }
        return api.json(
            "POST",
            "/auth/oauth/google/native/callback",
            AuthResponse.serializer(),
            body,
            auth = false,
        )
    }

    /**
     * Запрашивает email-код. [acceptedDocuments] добавляются в запрос,
     * только если список не пуст.
     */
    suspend fun requestEmailCode(email: String, acceptedDocuments: List<String> = emptyList()): EmailCodeSent {
        // The language is always sent as ru, whatever the device locale is.
        val fields = mutableMapOf<String, JsonElement>(
            "email" to JsonPrimitive(email),
            "language" to JsonPrimitive("ru"),
        )
        if (acceptedDocuments.isNotEmpty()) {
            fields["accepted_legal_documents"] = JsonArray(acceptedDocuments.map { JsonPrimitive(it) })
        }
        return api.json(
            "POST",
            "/auth/email/code/request",
            EmailCodeSent.serializer(),
            JsonObject(fields),
            auth = false,
        )
    }

    suspend fun verifyEmailCode(email: String, code: String): AuthResponse = api.json(
        "POST",
        "/auth/email/code/verify",
        AuthResponse.serializer(),
        fields("email" to email, "code" to code),
        auth = false,
    )

    suspend fun createTicket(title: String, message: String): TicketDto = api.json(
        "POST",
        "/tickets",
        TicketDto.serializer(),
        fields("title" to title, "message" to message),
    )

    /**
     * None of the login methods here store the session, so this must be called after a successful
     * AuthResponse.
     */
    fun saveSession(response: AuthResponse) {
        sessions.save(response)
    }

    /**
     * Локальная очистка выполняется всегда, даже если запрос выхода не удался.
     */
    suspend fun logout(identityGeneration: Long = sessions.identityGeneration) {
        // The refresh token is read only while the session still matches the generation captured
        // when logout was called, by default the store's current one.
        val refresh = sessions.getIfCurrent(identityGeneration)?.refreshToken
        try {
            // No server logout is sent when there is no matching session, and any request failure
            // is swallowed so the local clear below still runs.
            if (refresh != null) api.request(
                "POST",
                "/auth/logout",
                fields("refresh_token" to refresh),
                auth = false,
            )
        } catch (_: Exception) {
        }
        // The clear is tied to the same generation, so a logout started for an old identity leaves
        // a newer session untouched.
        sessions.clearIfCurrent(identityGeneration)
    }

    /**
     * Every value becomes a JSON string, and with associate a duplicate key keeps its last value.
     */
    private fun fields(vararg pairs: Pair<String, String>): JsonObject =
        JsonObject(pairs.associate { (key, value) -> key to JsonPrimitive(value) })

    private companion object {
        const val TELEGRAM_OIDC_CLIENT_ID = "YOUR_TELEGRAM_OIDC_CLIENT_ID"
        const val GOOGLE_NATIVE_APP_BUNDLE_ID = "com.bratevel.app"
        const val GOOGLE_NATIVE_REDIRECT_URI = GoogleLoginBridge.REDIRECT
    }
}
