/*
 * Keeps at most one in-progress login attempt on disk and moves it through reservation, optional
 * polling, staged credentials and preparation, with cancellation possible at any point. Each state
 * change serializes an Envelope, seals it with SecretBox into one preferences file, and writes a
 * Fence to a second file naming the attempt's hash, the envelope's revision and the state kind.
 * readEnvelope accepts the payload only when the two files agree and every field passes
 * validation. All public methods hold one process-wide lock and re-read disk state instead of
 * caching it. Any failed check or write adds the storage location to a shared poisoned set, so
 * reads return nothing until begin or clear succeeds.
 */
package com.bratevel.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The payload and fence live in separate preferences files. That way the fence can mark a payload
 * as incomplete or cancelled without touching the sealed data.
 */
class PendingLoginStore private constructor(
    private val payload: SharedPreferences,
    private val fencePrefs: SharedPreferences,
    private val box: SecretBox,
    private val now: () -> Long,
    private val storageKey: String,
) {
    /**
     * Uses the wall clock; every expiry comparison in this class goes through now, so a clock that
     * moves backwards can make a stored attempt fail validAttempt.
     */
    constructor(context: Context, box: SecretBox) : this(context, box, { System.currentTimeMillis() })

    /**
     * storageKey combines the app's files directory with the payload file name, so instances built
     * for the same storage share one entry in the poisoned set.
     */
    constructor(context: Context, box: SecretBox, now: () -> Long) : this(
        payload = context.getSharedPreferences(PAYLOAD_PREFERENCES, Context.MODE_PRIVATE),
        fencePrefs = context.getSharedPreferences(FENCE_PREFERENCES, Context.MODE_PRIVATE),
        box = box,
        now = now,
        storageKey = "${context.filesDir.absolutePath}/$PAYLOAD_PREFERENCES",
    )

    /**
     * A fresh revision nonce is written on every publish and must equal the fence's revision, so a
     * payload left over from an earlier or interrupted write is rejected. candidate stays null
     * until stage succeeds.
     */
    @Serializable
    data class Envelope(
        val revision: String,
        val attempt: LoginAttempt,
        val candidate: PendingLogin? = null,
    )

    /**
     * Holds a hash of the attempt id (proofHash) rather than the id itself. clear compares against
     * this hash to decide whether a given attempt may cancel the stored one.
     */
    @Serializable
    data class Fence(
        val attemptHash: String,
        val revision: String,
        val kind: FenceKind,
    )

    /**
     * WRITING marks a payload being replaced, and CANCELLED marks a cleared one; readEnvelope
     * returns nothing for both. RESERVED, CANDIDATE and PREPARED must match the envelope's
     * contents exactly: no candidate, a CANDIDATE-phase candidate, or a PREPARED-phase candidate.
     */
    @Serializable
    enum class FenceKind {
        WRITING,
        RESERVED,
        CANDIDATE,
        PREPARED,
        CANCELLED,
    }

    /**
     * Starts a new attempt and overwrites any earlier one, whatever its state. Returns null if the
     * arguments fail the same limits that validAttempt applies on read, or if publishing fails.
     */
    fun begin(
        identityAnchor: String,
        keyMaterial: String?,
        periodDays: Int?,
        method: String,
        pollable: Boolean = false,
    ): LoginAttempt? = synchronized(LOCK) {
        // The first condition rejects a blank anchor. These limits mirror validAttempt, so an
        // attempt that passes here can be read back.
        if (!identityAnchor.isNotBlank() || identityAnchor.length > 256 || method !in METHODS ||
            periodDays != null && periodDays !in TariffsApi.SUPPORTED_DAYS ||
            (keyMaterial?.length ?: 0) > 4096
        ) return null
        val createdAt = now()
        // The upper bound keeps createdAt + TTL_MILLIS from overflowing when expiresAt is computed
        // below.
        if (createdAt <= 0 || createdAt > Long.MAX_VALUE - TTL_MILLIS) return null
        val attempt =
            LoginAttempt(
                attemptId = CheckoutProof.nonce(),
                identityAnchor = identityAnchor,
                keyFingerprint = CheckoutProof.keyFingerprint(keyMaterial),
                selectedPeriodDays = periodDays,
                method = method,
                createdAt = createdAt,
                expiresAt = createdAt + TTL_MILLIS,
                returnState = CheckoutProof.nonce(),
                commitAnchor = UUID.randomUUID().toString(),
                pollToken = null,
                pollExpiresAt = null,
                pollInFlight = false,
                pollable,
            )
        val envelope =
            Envelope(
                revision = CheckoutProof.nonce(),
                attempt = attempt,
            )
        // A successful publish lifts any earlier poisoning, so the new attempt is readable right
        // away.
        if (publish(envelope, FenceKind.RESERVED)) {
            poisoned.remove(storageKey)
            attempt
        } else {
            null
        }
    }

    fun reservation(): LoginAttempt? = synchronized(LOCK) { readEnvelope()?.attempt }

    fun isCurrent(attemptId: String): Boolean = synchronized(LOCK) { current(attemptId) != null }

    /**
     * Attaches the server's auth response to the current attempt as a CANDIDATE. Calling it again
     * with the same tokens returns the stored candidate without writing anything.
     */
    fun stage(
        attemptId: String,
        response: AuthResponse,
    ): PendingLogin? =
        synchronized(LOCK) {
            val envelope = current(attemptId) ?: return null
            // The response must outlive the 30-second margin. With expiresIn of 30 or less, no
            // usable lifetime remains.
            if (!validAuth(response) || response.expiresIn <= ACCESS_MARGIN_SECONDS) return null
            // Once a candidate exists, a different response never replaces it. A mismatch returns
            // null.
            envelope.candidate?.let { existing ->
                return publicCandidate(existing).takeIf { sameAuth(existing.auth, response) }
            }
            // If a poll token is attached, staging is only accepted while beginPoll has claimed a
            // poll. This ties the credentials to the poll that fetched them.
            envelope.attempt.pollToken?.let { if (!envelope.attempt.pollInFlight) return null }
            val now = now()
            // Expiry is whichever comes first: the attempt deadline or the token lifetime minus
            // the margin. For example, with expiresIn 600 and 240 s left on the attempt, now+570 s
            // loses to the attempt's 240 s.
            val expiresAt =
                minOf(
                    envelope.attempt.expiresAt,
                    now.plusSeconds(response.expiresIn - ACCESS_MARGIN_SECONDS),
                )
            if (expiresAt <= now) return null
            // pollExpiresAt is clamped and pollInFlight cleared because validAttempt requires
            // pollExpiresAt ≤ expiresAt and readEnvelope rejects a candidate with pollInFlight
            // set; otherwise this write could not be read back.
            val attempt =
                envelope.attempt.copy(
                    expiresAt = expiresAt,
                    pollExpiresAt = envelope.attempt.pollExpiresAt?.coerceAtMost(expiresAt),
                    pollInFlight = false,
                )
            val candidate =
                PendingLogin(
                    attempt = attempt,
                    auth = response,
                )
            val next =
                Envelope(
                    revision = CheckoutProof.nonce(),
                    attempt = attempt,
                    candidate = candidate,
                )
            publish(next, FenceKind.CANDIDATE).takeIf { it }?.let { publicCandidate(candidate) }
        }

    /**
     * Attaches a server poll token to a pollable attempt that has no candidate yet. A repeat call
     * with the same unexpired token returns the attempt without writing, and a different token
     * returns null.
     */
    fun attachPollToken(
        attemptId: String,
        pollToken: String,
        seconds: Long,
    ): LoginAttempt? = synchronized(LOCK) {
        val envelope = current(attemptId) ?: return null
        if (envelope.candidate != null || envelope.attempt.method !in POLL_METHODS ||
            !POLL_TOKEN.matches(pollToken)
        ) return null
        if (seconds <= 0) return null
        envelope.attempt.pollToken?.let { existing ->
            val expiresAt = envelope.attempt.pollExpiresAt ?: 0L
            return envelope.attempt.takeIf {
                CheckoutProof.same(existing, pollToken) &&
                    now() < expiresAt
            }
        }
        // plusSeconds saturates instead of overflowing, and the poll window never extends past the
        // attempt. For example, 120 s requested with 60 s left on the attempt gives a 60 s window.
        val pollExpiresAt = now().plusSeconds(seconds).coerceAtMost(envelope.attempt.expiresAt)
        if (pollExpiresAt <= now()) return null
        val attempt =
            envelope.attempt.copy(
                pollToken = pollToken,
                pollExpiresAt = pollExpiresAt,
            )
        val next =
            envelope.copy(
                revision = CheckoutProof.nonce(),
                attempt = attempt,
            )
        if (publish(next, FenceKind.RESERVED)) attempt else null
    }

    /**
     * Claims the single poll slot by setting pollInFlight. It fails if a candidate exists, no
     * token is attached, a poll is already claimed, or the poll window has closed. Returns whether
     * the claim was persisted.
     */
    fun beginPoll(attemptId: String): Boolean = synchronized(LOCK) {
        val envelope = current(attemptId) ?: return false
        if (envelope.candidate != null || envelope.attempt.pollToken == null ||
            envelope.attempt.pollInFlight ||
            now() >= (envelope.attempt.pollExpiresAt ?: 0L)
        ) return false
        publish(
            envelope.copy(
                revision = CheckoutProof.nonce(),
                attempt = envelope.attempt.copy(pollInFlight = true),
            ),
            FenceKind.RESERVED,
        )
    }

    /**
     * Releases a claimed poll slot after a poll that produced no credentials, so beginPoll can
     * claim it again. Fails if no poll is in flight or a candidate already exists.
     */
    fun pollPending(attemptId: String): Boolean = synchronized(LOCK) {
        val envelope = current(attemptId) ?: return false
        if (envelope.candidate != null || !envelope.attempt.pollInFlight) return false
        publish(
            envelope.copy(
                revision = CheckoutProof.nonce(),
                attempt = envelope.attempt.copy(pollInFlight = false),
            ),
            FenceKind.RESERVED,
        )
    }

    /**
     * Moves a staged candidate to PREPARED and records the subscription URL and optional native
     * target. The checks mirror the PREPARED checks in readEnvelope, so whatever is written here
     * passes on read.
     */
    fun markPrepared(
        attemptId: String,
        keyMaterial: String?,
        target: NativeTarget? = null,
    ): PendingLogin? = synchronized(LOCK) {
        val envelope = current(attemptId) ?: return null
        val candidate = envelope.candidate ?: return null
        // A native target needs key material and must validate against the staged user's id; any
        // exception from validate rejects the call.
        if (target != null) {
            if (keyMaterial == null) return null
            try {
                target.validate(
                    expectedUserId = candidate.auth.user?.id,
                )
            } catch (e: Exception) {
                return null
            }
        }
        // Key material must round-trip through SubscriptionKey.parse to exactly the same URL. When
        // none is given, it is refused if the attempt began with a key fingerprint.
        if (keyMaterial != null) {
            (SubscriptionKey.parse(keyMaterial) as? SubscriptionKey.Parsed.Key)
                ?.url
                .takeIf { it == keyMaterial }
                ?: return null
        } else if (candidate.keyFingerprint != null) {
            return null
        }
        // Repeated calls are idempotent only with the same URL and target. Different values on an
        // already prepared candidate return null.
        if (candidate.phase == PendingLoginPhase.PREPARED) {
            return publicCandidate(candidate).takeIf {
                candidate.targetSubscriptionUrl == keyMaterial && candidate.nativeTarget == target
            }
        }
        val prepared =
            candidate.copy(
                phase = PendingLoginPhase.PREPARED,
                targetSubscriptionUrl = keyMaterial,
                nativeTarget = target,
            )
        val next =
            envelope.copy(
                revision = CheckoutProof.nonce(),
                candidate = prepared,
            )
        publish(next, FenceKind.PREPARED).takeIf { it }?.let { publicCandidate(prepared) }
    }

    /**
     * Returns the staged or prepared login with expiresIn trimmed to the time left, or null when
     * there is none, it has expired, or the stored state fails validation.
     */
    fun get(): PendingLogin? = synchronized(LOCK) { readEnvelope()?.candidate?.let(::publicCandidate) }

    /**
     * Without an id, cancels whatever is stored. With an id, cancels only if the fence names that
     * attempt, and returns false otherwise, including when no fence exists.
     */
    fun clear(attemptId: String? = null): Boolean = synchronized(LOCK) {
        val fence = readFence()
        if (attemptId != null && (fence == null || !CheckoutProof.same(fence.attemptHash, proofHash(attemptId)))) return false
        // With no id and no fence, the cancelled fence carries an empty hash. No attempt id can
        // match it in a later clear.
        val cancelled =
            Fence(
                attemptHash = attemptId?.let(::proofHash) ?: fence?.attemptHash.orEmpty(),
                revision = CheckoutProof.nonce(),
                kind = FenceKind.CANCELLED,
            )
        // The CANCELLED fence is committed first. Reads then return nothing even if removing the
        // payload afterwards fails, which runCatching ignores.
        writeFence(cancelled).also { committed ->
            if (committed) {
                poisoned.remove(storageKey)
                runCatching { payload.edit().remove("pending").commit() }
            }
        }
    }

    /**
     * Computes whole seconds remaining, rounded down, and caps expiresIn to that. For example,
     * 90.5 s left with expiresIn 570 gives 90. Under one second left gives null.
     */
    private fun publicCandidate(login: PendingLogin): PendingLogin? {
        val remaining = (login.expiresAt - now()) / 1000L
        return remaining.takeIf { it > 0 }?.let {
            login.copy(auth = login.auth.copy(expiresIn = minOf(login.auth.expiresIn, it)))
        }
    }

    /**
     * The attempt id is compared with CheckoutProof.same, not ==. Any mismatch makes the stored
     * envelope count as absent.
     */
    private fun current(attemptId: String): Envelope? =
        readEnvelope()?.takeIf { CheckoutProof.same(it.attempt.attemptId, attemptId) }

    private fun proofHash(attemptId: String): String =
        checkNotNull(CheckoutProof.keyFingerprint(attemptId))

    // Adds the given number of seconds to a millisecond timestamp, saturating at Long.MAX_VALUE.
    private fun Long.plusSeconds(seconds: Long): Long =
        if (seconds > (Long.MAX_VALUE - this) / 1000L) Long.MAX_VALUE else seconds * 1000L + this

    /**
     * Because runCatching is inline, the early returns leave readEnvelope directly. A missing
     * fence or payload, or a WRITING or CANCELLED fence, gives null without poisoning; anything
     * malformed or inconsistent poisons.
     */
    private fun readEnvelope(): Envelope? =
        runCatching {
            if (storageKey in poisoned) return null
            val fence = readFence() ?: return null
            if (fence.kind == FenceKind.WRITING || fence.kind == FenceKind.CANCELLED) return null
            val encoded =
                payload.getString("pending", null) ?: return null
            // Sizes are checked before decrypting and before decoding, so oversized stored data is
            // never processed.
            if (encoded.length > MAX_ENCRYPTED_SIZE) return invalid()
            val opened = box.open(encoded) ?: return invalid()
            if (opened.length > MAX_PLAIN_SIZE) return invalid()
            val envelope = json.decodeFromString(Envelope.serializer(), opened)
            // The envelope must carry the fence's revision and hash to the fence's attempt hash. A
            // payload from a different publish fails even if it decrypts and decodes.
            if (
                !CheckoutProof.same(envelope.revision, fence.revision) ||
                !CheckoutProof.same(proofHash(envelope.attempt.attemptId), fence.attemptHash) ||
                !validAttempt(envelope.attempt)
            ) {
                return invalid()
            }
            val candidate = envelope.candidate
            if (candidate == null) {
                // A RESERVED fence is the only kind allowed without a candidate.
                if (fence.kind != FenceKind.RESERVED) return invalid()
            } else {
                val prepared = candidate.phase == PendingLoginPhase.PREPARED
                val url = candidate.targetSubscriptionUrl
                val native = candidate.nativeTarget
                // A candidate must carry the envelope's attempt unchanged, valid auth and no poll
                // in flight. A CANDIDATE-phase one needs a CANDIDATE fence with no URL or target.
                // A PREPARED one needs a PREPARED fence, a URL when the attempt has a key
                // fingerprint, a URL that round-trips through SubscriptionKey.parse, and a target
                // only alongside a URL that still validates.
                if (
                    candidate.attempt != envelope.attempt ||
                    !validAuth(candidate.auth) ||
                    candidate.pollInFlight ||
                    candidate.phase == PendingLoginPhase.CANDIDATE &&
                    (fence.kind != FenceKind.CANDIDATE || url != null || native != null) ||
                    prepared &&
                    (
                        fence.kind != FenceKind.PREPARED ||
                            url == null && candidate.keyFingerprint != null ||
                            url != null &&
                                (SubscriptionKey.parse(url) as? SubscriptionKey.Parsed.Key)?.url != url ||
                            native != null &&
                            (
                                url == null ||
                                    runCatching {
                                        native.validate(
                                            expectedUserId = candidate.auth.user?.id,
                                        )
                                    }.isFailure
                            )
                    )
                ) return invalid()
            }
            envelope
        }.getOrElse { invalid() }

    /**
     * A fence longer than MAX_FENCE_SIZE reads as absent without poisoning. A fence that fails to
     * decode poisons the storage.
     */
    private fun readFence(): Fence? =
        runCatching {
            fencePrefs.getString("fence", null)
                ?.takeIf { it.length <= MAX_FENCE_SIZE }
                ?.let { json.decodeFromString(Fence.serializer(), it) }
        }.getOrElse {
            poisoned.add(storageKey)
            null
        }

    // The fence is marked WRITING while the payload is replaced, so an interrupted write reads as absent.
    private fun publish(
        envelope: Envelope,
        kind: FenceKind,
    ): Boolean =
        runCatching {
            val plain = json.encodeToString(Envelope.serializer(), envelope)
            // Both size limits are enforced before anything is written, so an oversized envelope
            // leaves the stored state untouched apart from poisoning.
            if (plain.length > MAX_PLAIN_SIZE) return invalid().let { false }
            val encrypted = box.seal(plain)
            if (encrypted.isBlank() || encrypted.length > MAX_ENCRYPTED_SIZE) return invalid().let { false }
            val attemptHash = proofHash(envelope.attempt.attemptId)
            val writing = Fence(attemptHash, envelope.revision, FenceKind.WRITING)
            if (!writeFence(writing)) return false
            if (!payload.edit().putString("pending", encrypted).commit()) return invalid().let { false }
            writeFence(writing.copy(kind = kind))
        }.getOrElse { invalid().let { false } }

    /**
     * commit writes synchronously and reports success. A false result or an exception poisons the
     * storage location.
     */
    private fun writeFence(fence: Fence): Boolean =
        runCatching {
            fencePrefs
                .edit()
                .putString("fence", json.encodeToString(Fence.serializer(), fence))
                .commit()
                .also { committed -> if (!committed) poisoned.add(storageKey) }
        }.getOrElse {
            poisoned.add(storageKey)
            false
        }

    /**
     * Returns Envelope? so read paths can return its result directly; publish discards it and
     * returns false.
     */
    private fun invalid(): Envelope? {
        poisoned.add(storageKey)
        return null
    }

    /**
     * A refresh token is mandatory. Both tokens must be non-blank and at most MAX_TOKEN_SIZE
     * characters, the user id must be positive, and expiresIn positive.
     */
    private fun validAuth(response: AuthResponse): Boolean =
        response.accessToken.isNotBlank() &&
            response.accessToken.length <= MAX_TOKEN_SIZE &&
            response.refreshToken?.let { it.isNotBlank() && it.length <= MAX_TOKEN_SIZE } == true &&
            (response.user?.id ?: 0L) > 0 &&
            response.expiresIn > 0

    /**
     * Two responses match only if both refresh tokens are present and equal, the access tokens are
     * equal, and the user objects are equal. expiresIn is ignored, so a retried response with a
     * shorter lifetime still matches.
     */
    private fun sameAuth(
        left: AuthResponse,
        right: AuthResponse,
    ): Boolean =
        CheckoutProof.same(left.accessToken, right.accessToken) &&
            left.refreshToken != null &&
            right.refreshToken != null &&
            CheckoutProof.same(left.refreshToken, right.refreshToken) &&
            left.user == right.user

    /**
     * Checked on every read: identifiers must have the expected format and differ from each other,
     * timestamps must lie on the right side of now, and the lifetime must fall within TTL_MILLIS.
     */
    private fun validAttempt(attempt: LoginAttempt): Boolean {
        val now = now()
        return PROOF.matches(attempt.attemptId) &&
            attempt.identityAnchor.isNotBlank() &&
            attempt.identityAnchor.length <= 256 &&
            PROOF.matches(attempt.returnState) &&
            attempt.attemptId != attempt.returnState &&
            attempt.commitAnchor.isNotBlank() &&
            attempt.commitAnchor.length <= 256 &&
            attempt.commitAnchor != attempt.identityAnchor &&
            (
                attempt.keyFingerprint == null ||
                    FINGERPRINT.matches(attempt.keyFingerprint)
            ) &&
            attempt.method in METHODS &&
            (
                attempt.selectedPeriodDays == null ||
                    attempt.selectedPeriodDays in TariffsApi.SUPPORTED_DAYS
            ) &&
            attempt.createdAt > 0 &&
            attempt.createdAt <= now &&
            attempt.expiresAt > now &&
            attempt.expiresAt - attempt.createdAt in 1..TTL_MILLIS &&
            (
                attempt.pollToken == null &&
                    attempt.pollExpiresAt == null &&
                    !attempt.pollInFlight ||
                    attempt.method in POLL_METHODS &&
                    attempt.pollToken?.let(POLL_TOKEN::matches) == true &&
                    attempt.pollExpiresAt?.let {
                        // Poll fields must be all unset with no poll in flight, or all coherent: a
                        // poll method, a well-formed token, and a poll expiry after creation and
                        // no later than the attempt's expiry.
                        it > attempt.createdAt && it <= attempt.expiresAt
                    } == true
            )
    }

    companion object {
        const val PENDING = "pending"
        const val FENCE = "fence"
        /**
         * 600000 ms, or ten minutes, is the longest an attempt can live from begin.
         */
        const val TTL_MILLIS = 10 * 60 * 1000L
        const val PAYLOAD_PREFERENCES = "rumi_login_candidate"
        const val FENCE_PREFERENCES = "rumi_login_fence"
        /**
         * Taken off the server's token lifetime so a staged login expires 30 s before its access
         * token would.
         */
        private const val ACCESS_MARGIN_SECONDS = 30L
        private const val MAX_PLAIN_SIZE = 64 * 1024
        /**
         * Leaves room for sealed output up to twice the plain size, 131072 characters.
         */
        private const val MAX_ENCRYPTED_SIZE = MAX_PLAIN_SIZE * 2
        private const val MAX_TOKEN_SIZE = 16384
        private const val MAX_FENCE_SIZE = 2 * 1024
        private val METHODS = setOf("email", "google", "telegram", "qr")
        private val POLL_METHODS = setOf("google", "telegram", "qr")
        private val PROOF = Regex("[A-Za-z0-9_-]{43}")
        private val POLL_TOKEN = Regex("[A-Za-z0-9_-]{16,128}")
        private val FINGERPRINT = Regex("[0-9a-f]{64}")
        /**
         * Lives in the companion object, so every instance in the process serializes on the same
         * lock.
         */
        private val LOCK = Any()

        // Storage locations whose persisted state failed a check; reads return nothing until reset.
        private val poisoned = mutableSetOf<String>()
        /**
         * Decoding is strict, so unknown keys or malformed JSON throw and poison the storage.
         * encodeDefaults and explicitNulls write a null candidate explicitly.
         */
        private val json =
            Json {
                ignoreUnknownKeys = false
                isLenient = false
                explicitNulls = true
                encodeDefaults = true
            }
    }
}
