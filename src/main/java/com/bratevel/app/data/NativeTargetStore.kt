/*
 * Stores a list of native target receipts for each user and one active receipt in private
 * SharedPreferences, with each payload kept as JSON sealed through SecretBox. Every write runs in
 * steps: the head is set to a closed marker, the sealed payload is written, then the head is set
 * to a fresh random revision. A reader accepts a payload only when the revision inside it equals
 * the head. When a step fails, the key goes into an in-memory poisoned set and the head is closed,
 * so reads return null and presence checks report true. Each public method locks one companion
 * lock, and stage must succeed for a user before activate can bind that user's receipt.
 */
package com.bratevel.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * LOCK and poisoned live in the companion, so every instance in the process shares them and waits
 * on the same lock.
 */
class NativeTargetStore(context: Context, private val box: SecretBox) {
    companion object {
        const val PREFERENCES = "rumi_native_target"
        private const val ACTIVE_HEAD = "active.head"
        private const val ACTIVE_OWNER = "active.owner"
        private const val ACTIVE_PAYLOAD = "active.payload"
        private const val CLOSED = "closed"
        private const val CONTEXT = "managed-v1"
        private const val HISTORY = "sealed-v1"
        private val LOCK = Object()
        // Keys whose last write failed; they count as present until a later write succeeds.
        private val poisoned = mutableSetOf<String>()
        /**
         * Builds on the default configuration, leaving null fields and default-valued properties
         * out of the encoded JSON.
         */
        private val json = Json(Json.Default) {
            explicitNulls = false
            encodeDefaults = false
        }
    }

    private val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Used only as the prefix of the in-memory poisoned keys from ownerKey and activeKey, never as
     * a preferences key.
     */
    private val storageKey = context.filesDir.absolutePath + "/rumi_native_target"

    /**
     * readActive accepts this envelope only when version is 1 and revision equals the stored
     * ACTIVE_HEAD value.
     */
    @Serializable
    data class ActiveEnvelope(
        val version: Int,
        val revision: String,
        val receipt: NativeTargetReceipt
    )

    /**
     * Receipts are in staging order, so the last entry is the one most recently staged, which get
     * and activate use.
     */
    @Serializable
    data class OwnerEnvelope(
        val version: Int,
        val revision: String,
        val receipts: List<NativeTargetReceipt>
    )

    private fun ownerKey(userId: Long) = "$storageKey/$userId"
    /**
     * Per-user preference names; for user 42 these are "context.42", "head.42", "payload.42",
     * "history.42" and "recovery.42".
     */
    private fun contextKey(userId: Long) = "context.$userId"
    private fun headKey(userId: Long) = "head.$userId"
    private fun payloadKey(userId: Long) = "payload.$userId"
    private fun historyKey(userId: Long) = "history.$userId"
    private fun recoveryKey(userId: Long) = "recovery.$userId"
    private fun activeKey() = "$storageKey/active"

    /**
     * Turns a thrown exception into false, so each caller handles any failed write as one boolean
     * result.
     */
    private fun commit(editor: SharedPreferences.Editor) = try {
        editor.commit()
    } catch (_: Exception) {
        false
    }

    /**
     * The poison mark is set before the write, so the owner's data is hidden even if this commit
     * fails too; a closed head with the recovery string lets historyForStage accept the state on a
     * later stage.
     */
    private fun blockOwner(userId: Long, recovery: String) {
        poisoned.add(ownerKey(userId))
        try {
            commit(prefs.edit()
                .putString(contextKey(userId), CONTEXT)
                .putString(headKey(userId), CLOSED)
                .putString(recoveryKey(userId), recovery))
        } catch (_: Exception) {
        }
    }

    /**
     * A closed head can never equal the random revision inside a sealed envelope, so readActive
     * rejects the binding even after the poison mark is gone.
     */
    private fun blockActive() {
        poisoned.add(activeKey())
        try {
            commit(prefs.edit().putString(ACTIVE_HEAD, CLOSED))
        } catch (_: Exception) {
        }
    }

    /**
     * Reports true on an exception or a poison mark, which sends allowsUrl down its strict branch.
     */
    private fun activePresent(): Boolean = try {
        prefs.contains(ACTIVE_OWNER) ||
            prefs.contains(ACTIVE_HEAD) ||
            prefs.contains(ACTIVE_PAYLOAD) ||
            activeKey() in poisoned
    } catch (_: Exception) {
        true
    }

    private fun readActive(): NativeTargetReceipt? = try {
        if (activeKey() in poisoned) {
            null
        } else {
            val ownerId = prefs.getString(ACTIVE_OWNER, null)?.toLongOrNull()
            val revision = prefs.getString(ACTIVE_HEAD, null)
            val sealed = prefs.getString(ACTIVE_PAYLOAD, null)
                ?.let(box::open)
            // The owner id must be positive, the head must be a valid revision equal to the
            // envelope's revision, the version must be 1, and the receipt must belong to the
            // stored owner; a decode error or any mismatch gives null.
            val envelope = sealed?.let { json.decodeFromString(ActiveEnvelope.serializer(), it) }
                ?.takeIf {
                    ownerId != null && ownerId > 0L && validRevision(revision) &&
                        it.version == 1 && it.revision == revision &&
                        it.receipt.target.userId == ownerId && validReceipt(it.receipt)
                }
            envelope?.receipt
        }
    } catch (_: Exception) {
        null
    }

    private fun hasOwnerData(userId: Long): Boolean = try {
        prefs.contains(headKey(userId)) ||
            prefs.contains(payloadKey(userId)) ||
            prefs.contains(historyKey(userId)) ||
            prefs.contains(recoveryKey(userId))
    } catch (_: Exception) {
        true
    }

    private fun hasContextLocked(userId: Long): Boolean {
        // A non-positive id counts as already having context, so the fallback in allowsUrl rejects
        // it.
        if (userId <= 0L) return true
        return try {
            prefs.contains(contextKey(userId)) ||
                hasOwnerData(userId) ||
                ownerKey(userId) in poisoned
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Returns true only when the context value already equals CONTEXT or a fresh write of it
     * succeeds; data present under any other context value gives false. Example: user 7 with no
     * keys gets "context.7" written and true returned.
     */
    private fun markContextLocked(userId: Long): Boolean {
        if (userId <= 0L) return false
        return try {
            val context = prefs.getString(contextKey(userId), null)
            if (context != null) return context == CONTEXT
            if (hasOwnerData(userId)) return false
            if (commit(prefs.edit().putString(contextKey(userId), CONTEXT))) {
                poisoned.remove(ownerKey(userId))
                true
            } else {
                poisoned.add(ownerKey(userId))
                false
            }
        } catch (_: Exception) {
            poisoned.add(ownerKey(userId))
            false
        }
    }

    /**
     * During a stage the head is closed, so this returns null until the final head commit matches
     * the payload's revision.
     */
    private fun readOwner(userId: Long): OwnerEnvelope? = try {
        if (userId <= 0L || ownerKey(userId) in poisoned) {
            null
        } else if (prefs.getString(contextKey(userId), null) != CONTEXT) {
            null
        } else if (prefs.getString(historyKey(userId), null) != HISTORY) {
            null
        } else {
            val head = prefs.getString(headKey(userId), null)
            val sealed = prefs.getString(payloadKey(userId), null)
            val receipt = sealed?.let(box::open)
            receipt?.let {
                json.decodeFromString(OwnerEnvelope.serializer(), it)
            }?.takeIf {
                validRevision(head) && it.revision == head && validOwner(it, userId)
            }
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Requires a non-empty list whose receipts all belong to userId and are valid, with no flowId
     * or orderId repeated.
     */
    private fun validOwner(record: OwnerEnvelope, userId: Long): Boolean =
        record.version == 1 && validRevision(record.revision) && record.receipts.isNotEmpty() &&
            record.receipts.all { it.target.userId == userId && validReceipt(it) } &&
            record.receipts.map { it.target.flowId }.distinct().size == record.receipts.size &&
            record.receipts.map { it.target.orderId }.distinct().size == record.receipts.size

    /**
     * A target that throws in validate counts as an invalid receipt.
     */
    private fun validReceipt(receipt: NativeTargetReceipt) = try {
        receipt.target.validate()
        canonicalUrl(receipt.url) && validAnchor(receipt.ownerAnchor) &&
            validAnchor(receipt.commitAnchor)
    } catch (_: Exception) {
        false
    }

    fun hasActiveBinding(): Boolean = synchronized(LOCK) { activePresent() }

    fun activeOwnerId(): Long? = synchronized(LOCK) {
        try {
            // Reads only the raw owner entry, so it can return an id even when readActive rejects
            // the payload.
            prefs.getString(ACTIVE_OWNER, null)?.toLongOrNull()?.takeIf { it > 0L }
        } catch (_: Exception) {
            null
        }
    }

    fun hasContext(userId: Long): Boolean = synchronized(LOCK) { hasContextLocked(userId) }

    fun markContext(userId: Long): Boolean = synchronized(LOCK) { markContextLocked(userId) }

    fun detachActive(): Boolean = synchronized(LOCK) {
        // All three entries are removed in one commit; on success the poison mark is cleared and
        // presence is checked again, and on failure the binding is poisoned so it keeps counting
        // as present.
        if (commit(prefs.edit()
                .remove(ACTIVE_OWNER)
                .remove(ACTIVE_HEAD)
                .remove(ACTIVE_PAYLOAD))) {
            poisoned.remove(activeKey())
            !activePresent()
        } else {
            poisoned.add(activeKey())
            false
        }
    }

    fun allowsUrl(ownerUserId: Long?, ownerCommit: String, url: String): Boolean =
        synchronized(LOCK) {
            if (!canonicalUrl(url)) {
                false
            } else {
                // With a binding present, the owner, the URL and one of the two anchors must match
                // the active receipt, and that owner's stored list must still hold the same target
                // and URL.
                if (activePresent()) {
                    val receipt = readActive()
                    receipt != null && ownerUserId != null && ownerUserId == receipt.target.userId &&
                        receipt.url == url &&
                        (ownerCommit == receipt.ownerAnchor ||
                            ownerCommit == receipt.commitAnchor) &&
                        readOwner(receipt.target.userId)?.receipts.orEmpty()
                            .any { it.target == receipt.target && it.url == receipt.url }
                } else {
                    // With no binding, a null owner is allowed, or a positive owner with no
                    // context yet. Example: user 5 with no keys gives true, and after a stage for
                    // user 5 it gives false.
                    ownerUserId == null || (ownerUserId > 0L && !hasContextLocked(ownerUserId))
                }
            }
        }

    /**
     * valid says whether staging may go on; envelope holds the earlier receipts to extend, or null
     * to start a new list.
     */
    data class StageHistory(
        val valid: Boolean,
        val envelope: OwnerEnvelope?
    )

    /**
     * If the owner reads cleanly or has no data, the result is plain. Otherwise this recovers from
     * an interrupted stage. That needs a closed head with a recovery string "new:old" whose parts
     * are valid revisions (old may be empty), or an in-memory poison mark with a valid head.
     */
    private fun historyForStage(userId: Long): StageHistory = try {
        val envelope = readOwner(userId)
        if (envelope != null) {
            StageHistory(true, envelope)
        } else {
            val hasCurrent = hasOwnerData(userId)
            if (!hasCurrent) {
                StageHistory(true, null)
            } else {
                val head = prefs.getString(headKey(userId), null)
                val recovery = prefs.getString(recoveryKey(userId), null)
                    ?.split(':')
                val recoveryValid = recovery != null && recovery.size == 2 &&
                    validRevision(recovery[0]) && (recovery[1].isEmpty() || validRevision(recovery[1]))
                if (!((head == CLOSED && recoveryValid) ||
                        (ownerKey(userId) in poisoned && validRevision(head)))) {
                    StageHistory(false, null)
                } else if (prefs.getString(contextKey(userId), null) != CONTEXT) {
                    StageHistory(false, null)
                } else {
                    val payload = prefs.getString(payloadKey(userId), null)
                    if (payload == null) {
                        // With no payload, the state is accepted only for a first stage that
                        // stopped early: closed head, empty old part and no history marker.
                        // Example: recovery "r2:".
                        val safe = head == CLOSED && recoveryValid && recovery?.get(1).isNullOrEmpty() &&
                            !prefs.contains(historyKey(userId))
                        StageHistory(safe, null)
                    } else if (prefs.getString(historyKey(userId), null) != HISTORY) {
                        StageHistory(false, null)
                    } else {
                        // With a closed head, the payload may carry either revision from the
                        // recovery string. Example: recovery "r2:r1" with a payload at r1 resumes
                        // from the r1 list.
                        val current = payload.let(box::open)?.let {
                            json.decodeFromString(OwnerEnvelope.serializer(), it)
                        }?.takeIf {
                            validOwner(it, userId) &&
                                (head == CLOSED && it.revision in recovery.orEmpty() ||
                                    head != CLOSED && it.revision == head)
                        }
                        StageHistory(current != null, current)
                    }
                }
            }
        }
    } catch (_: Exception) {
        StageHistory(false, null)
    }

    fun stage(target: NativeTarget, url: String, ownerAnchor: String, commitAnchor: String): Boolean =
        synchronized(LOCK) {
            val incoming = NativeTargetReceipt(target, url, ownerAnchor, commitAnchor)
            if (!validReceipt(incoming)) {
                false
            } else {
                val history = historyForStage(target.userId)
                if (!history.valid || !markContextLocked(target.userId)) {
                    false
                } else {
                    val persisted = history.envelope
                    // A receipt that shares flowId or orderId must have the same target and URL;
                    // only the anchors may change.
                    val existing = persisted?.receipts?.firstOrNull {
                        it.target.flowId == target.flowId || it.target.orderId == target.orderId
                    }
                    if (existing != null && (existing.target != target || existing.url != url)) {
                        false
                    } else {
                        val updated = NativeTargetReceipt(target, url, ownerAnchor, commitAnchor)
                        // An entry for the same target is dropped and the new one appended, which
                        // makes it the last entry.
                        val next = persisted?.receipts.orEmpty().filterNot {
                            it.target == target
                        } + updated
                        val revision = UUID.randomUUID().toString()
                        // Records both the new and the earlier revision, with an empty second part
                        // on a first stage.
                        val recovery = "$revision:${persisted?.revision.orEmpty()}"
                        val key = ownerKey(target.userId)
                        // The head is closed first so an interrupted write can be recognised later.
                        if (!commit(prefs.edit()
                                .putString(contextKey(target.userId), CONTEXT)
                                .putString(headKey(target.userId), CLOSED)
                                .putString(recoveryKey(target.userId), recovery))) {
                            blockOwner(target.userId, recovery)
                            false
                        } else {
                            val encoded = try {
                                box.seal(json.encodeToString(
                                    OwnerEnvelope.serializer(),
                                    OwnerEnvelope(1, revision, next)
                                ))
                            } catch (_: Exception) {
                                blockOwner(target.userId, recovery)
                                return@synchronized false
                            }
                            // Payload and history marker are committed together while the head is
                            // still closed.
                            if (!commit(prefs.edit()
                                    .putString(payloadKey(target.userId), encoded)
                                    .putString(historyKey(target.userId), HISTORY))) {
                                blockOwner(target.userId, recovery)
                                return@synchronized false
                            }
                            if (!commit(prefs.edit().putString(headKey(target.userId), revision))) {
                                blockOwner(target.userId, recovery)
                                return@synchronized false
                            }
                            poisoned.remove(key)
                            // Reads the record back and checks that the last receipt is exactly
                            // the one just written.
                            readOwner(target.userId)
                                ?.receipts
                                ?.lastOrNull() == updated
                        }
                    }
                }
            }
        }

    fun activate(target: NativeTarget, ownerAnchor: String, url: String): Boolean =
        synchronized(LOCK) {
            // Only the owner's latest receipt can be bound, and ownerAnchor must equal one of its
            // two anchors; if none matches, the result is false.
            readOwner(target.userId)?.receipts
                ?.lastOrNull()
                ?.takeIf {
                    it.target == target && it.url == url && validAnchor(ownerAnchor) &&
                        (ownerAnchor == it.ownerAnchor || ownerAnchor == it.commitAnchor)
                }?.let { receipt ->
                    val revision = UUID.randomUUID().toString()
                    // Owner and a closed head go first, so a binding left half-written counts as
                    // present but reads as null.
                    if (!commit(prefs.edit()
                            .putString(ACTIVE_OWNER, target.userId.toString())
                            .putString(ACTIVE_HEAD, CLOSED))) {
                        blockActive()
                        return@synchronized false
                    }
                    val encoded = try {
                        box.seal(json.encodeToString(
                            ActiveEnvelope.serializer(),
                            ActiveEnvelope(1, revision, receipt)
                        ))
                    } catch (_: Exception) {
                        blockActive()
                        return@synchronized false
                    }
                    if (!commit(prefs.edit().putString(ACTIVE_PAYLOAD, encoded))) {
                        blockActive()
                        return@synchronized false
                    }
                    if (!commit(prefs.edit().putString(ACTIVE_HEAD, revision))) {
                        blockActive()
                        return@synchronized false
                    }
                    poisoned.remove(activeKey())
                    readActive() == receipt
                }
                ?: false
        }

    fun get(userId: Long): NativeTargetReceipt? = synchronized(LOCK) {
        // Returns null whenever the owner's data does not read cleanly, for example while poisoned
        // or mid-stage.
        readOwner(userId)?.receipts?.lastOrNull()
    }
}
