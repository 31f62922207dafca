/*
 * Drives a pending purchase from its stored record to an activated profile, sharing all progress
 * through the model's state flow. Each network or import step is followed by a check that the same
 * purchase is still current, so a purchase replaced mid-flight stops quietly. The companion
 * helpers are handed to the model's check-and-commit step as callbacks, so activation happens
 * inside that commit.
 */
package com.bratevel.app.ui

import com.bratevel.app.data.ApiException
import com.bratevel.app.data.NativeTarget
import com.bratevel.app.data.PendingTribute
import com.bratevel.app.data.SubscriptionKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Resumes a pending Tribute purchase. A purchase without a checkout URL is finished first;
 * otherwise its status is checked and, once ready, the purchased subscription is imported and
 * activated. The pending purchase is cleared only after the activation was acknowledged.
 */
internal class AppViewModelResumeTribute(
    private val pending: PendingTribute,
    private val model: AppViewModel,
) {
    /**
     * Being an operator, an instance is run by calling it like a function.
     */
    suspend operator fun invoke() {
        try {
            // This branch returns right after delegating, so the status is never queried in the
            // same call.
            if (pending.checkoutUrl.isEmpty()) {
                model.finishTributeCreate(pending)
                return
            }
            val status = model.graph.tribute.status(pending)
            // The stored pending purchase may have changed while the status request was in flight,
            // so a stale result is neither presented nor activated.
            if (!isTributeCurrent(model, pending) || status.flowId != pending.flowId) return
            if (status.status != "ready") {
                model._state.update {
                    it.copy(tributeMessage = "Activate your purchase from the Tribute email, then return to RUMI")
                }
                return
            }
            val subscription = status.verified(pending.ownerId)
            // A missing target or URL throws here and lands in the generic handler below, which
            // keeps the pending purchase.
            val target = requireNotNull(status.nativeTarget)
            val url = requireNotNull(subscription?.subscription?.subscriptionUrl)
            model.prepareNativeTarget(target, url, pending.ownerAnchor, pending.ownerAnchor)
            model.candidate = url
            val token = model.beginChecking(SubscriptionKey.preview(url))
            // Clearing and activation are gated by callbacks, so the commit itself re-checks
            // currency and records the activated owner anchor.
            val committed = model.checkAndCommit(
                op = token,
                preview = url,
                trial = false,
                precomputed = null,
                refresh = false,
                previousBoundUrl = pending.ownerAnchor, stillCurrent = { isTributeCurrent(model, pending) }, activate = {
                    activateNativeTarget(model, target, pending, url)
                }, bindNative = true,
                expectedTarget = target,
            )
            // The acknowledgement is sent only for a committed import of a purchase that is still
            // current.
            if (!committed || !isTributeCurrent(model, pending)) return
            model.graph.tribute.ack(pending)
            if (!isTributeCurrent(model, pending)) return
            // Clearing by flow id removes only this purchase's record.
            model.graph.pendingTribute.clear(pending.flowId)
            model._state.update {
                it.copy(tributeMessage = null)
            }
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failed check.
            throw error
        } catch (error: Exception) {
            // The pending purchase is kept, so the check can be repeated.
            model._state.update {
                it.copy(
                    importState = ImportState.Idle,
                    tributeMessage = (error as? ApiException)?.message ?: "Unable to check this purchase Please try again",
                )
            }
        } finally {
            // Runs on every exit, including early returns and cancellation, so the checking flag
            // never stays set.
            model._state.update { it.copy(tributeBusy = false) }
        }
    }
    companion object {
        private fun isTributeCurrent(model: AppViewModel, tribute: PendingTribute): Boolean {
            return model.tributeCurrent(tribute)
        }
        private fun activateNativeTarget(
            model: AppViewModel,
            target: NativeTarget,
            tribute: PendingTribute,
            url: String,
        ): String? {
            // The session key tag is saved only on successful activation, and the owner anchor is
            // returned as the result; a failure returns null.
            if (model.graph.nativeTargets.activate(target, tribute.ownerAnchor, url)) {
                model.graph.prefs.setSessionKeyTag(model.keyTag(url))
                return tribute.ownerAnchor
            }
            return null
        }
    }
}
