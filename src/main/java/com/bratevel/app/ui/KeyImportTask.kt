/*
 * Checks a subscription link and commits it through the model. In the native context, the stored
 * subscription URL takes an account-bound path that binds the native target. Failures clear the
 * preview and show a message only for the current import.
 */
package com.bratevel.app.ui

import com.bratevel.app.data.ApiException
import com.bratevel.app.data.NativeTarget
import com.bratevel.app.data.SubscriptionInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun keyImportTask(
    model: AppViewModel,
    url: String,
    anchor: String,
    op: Long,
    precomputed: Pair<SubscriptionInfo, NativeTarget?>?,
    refresh: Boolean,
    trial: Boolean?,
) {
    try {
        // Any other link, or any link outside the native context, goes straight to a plain
        // check-and-commit without binding.
        if (!(model.currentNativeContext() && url == model.graph.subscriptionUrl)) {
            model.checkAndCommit(op, url, trial, precomputed, refresh, anchor)
            return
        }
        // An active binding owned by a user other than the signed-in session blocks the import
        // with a 409.
        if (model.graph.nativeTargets.hasActiveBinding() &&
            model.graph.nativeTargets.activeOwnerId() != model.graph.sessions.get()?.userId) {
            throw ApiException(409, "Войдите в аккаунт точной подписки")
        }
        val info = model.accountSubscription()
        val subscription = info.first
        val target = info.second ?: throw ApiException(409, "Продолжите проверку точной подписки")
        // The account's current subscription URL must still equal the requested link, and a
        // missing subscription also fails this check.
        if (subscription.subscription?.subscriptionUrl != url) {
            throw ApiException(409, "Подписка аккаунта изменилась")
        }
        model.prepareNativeTarget(target, url, anchor, anchor)
        // Binding stays valid only while this user's stored target still equals the fetched one.
        model.checkAndCommit(
            op = op,
            preview = url,
            trial = subscription.subscription.isTrial,
            precomputed = precomputed,
            refresh = refresh,
            previousBoundUrl = anchor,
            bindNative = true,
            expectedTarget = target,
            stillCurrent = { model.graph.nativeTargets.get(target.userId)?.target == target },
            activate = { if (model.graph.nativeTargets.activate(target, anchor, url)) url else null })
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Only the latest import may report its failure.
        if (op == model.importOp) model._state.update {
            val message = (error as? ApiException)?.message ?: "Не удалось проверить подписку"
            it.copy(
                importState = ImportState.Idle,
                importError = message,
                importRetry = true,
            )
        }
    }
}
