/*
 * Wraps ApiClient calls for a server-side checkout flow, with every endpoint under one shared base
 * path. create checks the period, the PKCE challenge and the state locally, then starts the flow.
 * Later calls name the flow by the flowId and pollToken that the caller keeps in PendingCheckout,
 * and this class holds no flow state of its own. Only create passes the caller's runPrecheck value
 * through to ApiClient; every other call passes false.
 */
package com.bratevel.app.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * API native-checkout.
 */
class CheckoutApi(
    private val api: ApiClient,
) {
    /**
     * Each endpoint is added to this prefix, so "$base/create" becomes
     * "/auth/android/checkout/create".
     */
    private val base: String = "/auth/android/checkout"

    /**
     * Создать платёжный flow. Период должен быть поддерживаемым, `codeChallenge` — PKCE-challenge
     * из 43 URL-safe символов, `state` — 32..128 URL-safe символов.
     */
    suspend fun create(
        periodDays: Int,
        codeChallenge: String,
        state: String,
        runPrecheck: Boolean,
    ): CheckoutCreated {
        // require throws IllegalArgumentException before any request is built, so an unsupported
        // period never reaches the server.
        require(periodDays in TariffsApi.SUPPORTED_DAYS)
        // 43 base64url characters is the length of an unpadded base64url SHA-256 digest (32
        // bytes), as used by PKCE S256. A padded or 44-character value fails here.
        require(Regex("[A-Za-z0-9_-]{43}").matches(codeChallenge))
        // The state length must be 32 to 128 characters. A 31-character or 129-character value
        // throws.
        require(Regex("[A-Za-z0-9_-]{32,128}").matches(state))

        // The last argument is positional: the runPrecheck flag from the caller.
        return api.json(
            method = "POST",
            path = "$base/create",
            deserializer = CheckoutCreated.serializer(),
            body = buildJsonObject {
                put("period_days", periodDays)
                put("code_challenge", codeChallenge)
                put("state", state)
            },
            runPrecheck,
        )
    }

    /** Опросить статус flow. */
    suspend fun status(checkout: PendingCheckout): CheckoutStatus =
        api.json(
            method = "POST",
            path = "$base/status",
            deserializer = CheckoutStatus.serializer(),
            body = buildJsonObject {
                put("flow_id", checkout.flowId)
                put("poll_token", checkout.pollToken)
            },
            false,
        )

    /**
     * Получить сведения о native-цели. Без `loginToken` запрос идёт обычным путём,
     * иначе — с переданным токеном входа.
     */
    suspend fun target(target: NativeTarget, loginToken: String? = null): NativeTargetInfo {
        // Validation runs before the body is built, so a target that fails it sends no request.
        target.validate()
        val body = buildJsonObject {
            put("flow_id", target.flowId)
            put("order_id", target.orderId)
            put("subscription_id", target.subscriptionId)
        }
        // With no login token, the normal json path is used with its default arguments.
        return if (loginToken == null) {
            api.json(
                method = "POST",
                path = "$base/target",
                deserializer = NativeTargetInfo.serializer(),
                body = body,
            )
        } else {
            // The login-token path takes no precheck flag here.
            api.jsonWithLoginToken(
                path = "$base/target",
                token = loginToken,
                deserializer = NativeTargetInfo.serializer(),
                method = "POST",
                body = body,
            )
        }
    }

    /** Возобновить flow. */
    suspend fun resume(checkout: PendingCheckout): CheckoutResumed =
        api.json(
            method = "POST",
            path = "$base/resume",
            deserializer = CheckoutResumed.serializer(),
            body = buildJsonObject {
                put("flow_id", checkout.flowId)
                put("poll_token", checkout.pollToken)
                // resume, ack and redeem also send the PKCE verifier. status and cancel send only
                // the flow id and poll token.
                put("code_verifier", checkout.verifier)
            },
            false,
        )

    /** Подтвердить состояние flow. */
    suspend fun ack(checkout: PendingCheckout) {
        api.ok(
            method = "POST",
            path = "$base/ack",
            body = buildJsonObject {
                put("flow_id", checkout.flowId)
                put("poll_token", checkout.pollToken)
                put("code_verifier", checkout.verifier)
            },
            false,
        )
    }

    /** Отменить созданный сервером flow. */
    suspend fun cancel(checkout: PendingCheckout) {
        api.ok(
            method = "POST",
            path = "$base/cancel",
            body = buildJsonObject {
                put("flow_id", checkout.flowId)
                put("poll_token", checkout.pollToken)
            },
            false,
        )
    }

    /** Погасить flow полученным кодом. */
    suspend fun redeem(
        checkout: PendingCheckout,
        code: String,
    ): CheckoutRedeemed =
        api.json(
            method = "POST",
            path = "$base/redeem",
            deserializer = CheckoutRedeemed.serializer(),
            body = buildJsonObject {
                put("flow_id", checkout.flowId)
                put("poll_token", checkout.pollToken)
                // The redeemed code goes together with the verifier, so the code alone is not sent
                // without it.
                put("code", code)
                put("code_verifier", checkout.verifier)
            },
            false,
        )
}
