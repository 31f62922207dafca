/*
 * Reconciles the signed-in account's subscription into local state in the background. It snapshots
 * the identity generation, fetches the account and its native target, and then stops if the
 * identity changed, a subscription URL already exists, consent is missing, or a login or checkout
 * is still pending. Without a target, it only starts a plain key import. With a target, it
 * prepares native storage and runs check-and-commit, passing callbacks that recheck currency and
 * activate the target. Any failure except cancellation is swallowed.
 */
package com.bratevel.app.ui

import com.bratevel.app.data.NativeTarget
import com.bratevel.app.data.SubscriptionKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class SyncSignedInAccount(private val viewModel: AppViewModel) {
    suspend fun run() {
        // Taken before the suspending fetch so that a sign-out or account switch during the fetch
        // shows up as a changed generation below.
        val generation = viewModel.graph.sessions.identityGeneration
        try {
        val accountTarget = viewModel.accountSubscription()
        val account = accountTarget.first
        val target = accountTarget.second
        // Throws CancellationException if the coroutine was cancelled during the fetch; the first
        // catch rethrows it.
        currentCoroutineContext().ensureActive()
        if (
            generation != viewModel.graph.sessions.identityGeneration ||
            viewModel.graph.subscriptionUrl != null ||
            !viewModel.consented() ||
            viewModel.accountLoginJob?.isActive == true ||
            viewModel.graph.pendingLogin.reservation() != null ||
            viewModel.graph.pendingCheckout.get() != null
        ) return
        val subscription = account.subscription ?: return
        val url = subscription.subscriptionUrl ?: return
        // Only a Parsed.Key result yields a key; any other parse outcome ends the sync quietly.
        val key = (SubscriptionKey.parse(url) as? SubscriptionKey.Parsed.Key)?.url ?: return
        if (!account.hasSubscription) {
            return
        }
        // The key tag is written before the import starts, so it is already set while the import
        // runs.
        if (target == null) {
            viewModel.graph.prefs.setSessionKeyTag(viewModel.keyTag(key))
            viewModel.startKeyImport(
                raw = key,
                sourceTrial = subscription.isTrial,
                startAfterReplacement = null,
                createExplicitDraft = false,
            )
            return
        }
        // The anchor is used as both the legacy account scope and the node scope.
        val anchor = viewModel.graph.sessions.getIdentityAnchor()
        viewModel.prepareNativeTarget(
            target = target,
            key = key,
            legacyAccount = anchor,
            nodeScope = anchor,
        )
        viewModel.candidate = key
        viewModel.checkAndCommit(
            op = viewModel.beginChecking(preview = SubscriptionKey.preview(key), fromQr = false),
            preview = key,
            trial = subscription.isTrial,
            precomputed = null,
            refresh = false,
            previousBoundUrl = anchor,
            stillCurrent = { isCurrent(generation, viewModel, target) },
            activate = { activateNativeTarget(viewModel, target, anchor, key) },
            bindNative = true,
            expectedTarget = target,
        )
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation still propagates instead of being eaten by the catch-all
            // below.
            throw cancelled
        } catch (_: Exception) {
            // Background account reconciliation is best-effort.
        }
    }

    private companion object {
        /**
         * True only while the generation is unchanged and the map entry for this user still equals
         * this exact target, so commit work for a replaced target or identity counts as stale.
         */
        fun isCurrent(generation: Long, viewModel: AppViewModel, target: NativeTarget): Boolean {
            return generation == viewModel.graph.sessions.identityGeneration &&
                viewModel.graph.nativeTargets.get(target.userId)?.target == target
        }

        fun activateNativeTarget(
            viewModel: AppViewModel,
            target: NativeTarget,
            anchor: String,
            key: String,
        ): String? {
            // When activation is refused, it returns null without touching the stored key tag.
            if (!viewModel.graph.nativeTargets.activate(target, anchor, key)) {
                return null
            }
            viewModel.graph.prefs.setSessionKeyTag(viewModel.keyTag(key))
            return anchor
        }
    }
}
