/*
 * Wraps the Tribute payment endpoints as suspend calls through ApiClient, each posting a JSON
 * object built inline. create starts a flow bound to a code challenge and state. status, resume
 * and ack then name that flow by its id plus the verifier held in PendingTribute. create and
 * resume both decode a TributeCreated, while ack goes through api.ok and returns nothing.
 */
package com.bratevel.app.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client for the Tribute payment endpoints under `/auth/android/tribute`.
 * Every call is a POST with a JSON body.
 */
class TributeApi(private val api: ApiClient) {
    private val base = "/auth/android/tribute"

    /** Creates a Tribute payment flow, bound to the given PKCE code challenge and state. */
    suspend fun create(flowId: String, periodDays: Int, codeChallenge: String, state: String): TributeCreated =
        api.json("POST", "$base/create", TributeCreated.serializer(), buildJsonObject {
            put("flow_id", flowId)
            put("period_days", periodDays)
            put("code_challenge", codeChallenge)
            put("state", state)
        })

    /**
     * Sends the verifier rather than the challenge that was passed to create, together with the
     * flow id.
     */
    suspend fun status(tribute: PendingTribute): TributeStatus =
        api.json("POST", "$base/status", TributeStatus.serializer(), buildJsonObject {
            put("flow_id", tribute.flowId)
            put("verifier", tribute.verifier)
        })

    /**
     * Reuses an existing flow by id and verifier instead of creating a new one, and gets back the
     * same TributeCreated shape as create.
     */
    suspend fun resume(tribute: PendingTribute): TributeCreated =
        api.json("POST", "$base/resume", TributeCreated.serializer(), buildJsonObject {
            put("flow_id", tribute.flowId)
            put("verifier", tribute.verifier)
        })

    /** Acknowledges a pending Tribute flow. */
    suspend fun ack(tribute: PendingTribute) {
        api.ok("POST", "$base/ack", buildJsonObject {
            put("flow_id", tribute.flowId)
            put("verifier", tribute.verifier)
        })
    }
}
