/*
 * Creates a server checkout for the chosen plan, checks the reply, stores it as a pending checkout
 * and opens its payment page in the browser. It runs as an extension of AppViewModel, using its
 * graph, checkoutGeneration, consent check and _state. The caller captures generation, anchor and
 * key beforehand so that a stale reply is dropped. Errors become a status message, and isBusy is
 * cleared only while the generation still matches.
 */
package com.bratevel.app.ui

import com.bratevel.app.data.ApiException
import com.bratevel.app.data.CheckoutCreated
import com.bratevel.app.data.CheckoutProof
import com.bratevel.app.data.PendingCheckout
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.purchaseCheckout(
    selected: PlanItem, verifier: String, state: String, generation: Long, anchor: String, key: String?
) {
    // CancellationException is rethrown so that cancellation does not turn into a status message.
    // Any other error shows the ApiException's message or a generic one.
    try {
        // A session with userId 0 triggers account.me() before the owner is read again. With no
        // session, owner stays null.
        val current = graph.sessions.get(); if (current != null && current.userId == 0L) graph.account.me()
        val owner = graph.sessions.get()?.userId
        // Only the challenge derived from verifier is sent. The verifier itself goes into the
        // pending record.
        val checkout: CheckoutCreated = graph.checkout.create(selected.days, CheckoutProof.challenge(verifier), state, owner != null)
        // Drop the result if the purchase was superseded, the account changed or consent was withdrawn meanwhile
        if (generation != checkoutGeneration || anchor != graph.sessions.getIdentityAnchor() || key != CheckoutProof.keyFingerprint(graph.subscriptionUrl) || !consented()) return
        val expiresAt = CheckoutProof.expiry(checkout.expiresAt)
        // Any field that differs from the request, a past expiry, a malformed flowId or pollToken,
        // or a URL rejected for this flowId fails as 502 before anything is stored.
        if (checkout.periodDays != selected.days || checkout.deviceLimit != 3 || checkout.amountKopeks <= 0L ||
            checkout.userId != owner || expiresAt <= System.currentTimeMillis() || !Pattern.compile("[A-Za-z0-9_-]{16,128}").matcher(checkout.flowId).matches() ||
            !Pattern.compile("[A-Za-z0-9_-]{16,256}").matcher(checkout.pollToken).matches() || !CheckoutProof.validBrowserUrl(checkout.checkoutUrl, checkout.flowId)
        ) throw ApiException(502, "Не удалось проверить параметры оформления")
        val pending = PendingCheckout(checkout.flowId, checkout.pollToken, verifier, state, checkout.checkoutUrl, expiresAt, checkout.periodDays, checkout.amountKopeks, anchor, owner, key, owner)
        // The browser opens only after a successful save. A failed save throws 503, which the
        // catch block shows.
        if (!graph.pendingCheckout.save(pending)) throw ApiException(503, "Не удалось безопасно сохранить оформление. Повторите попытку")
        _state.update { it.copy(checkoutResumable = true, checkoutCanCancel = true, checkoutMessage = "Оплата на сайте RUMI. После подтверждения вернитесь в приложение") }; openUrl(checkout.checkoutUrl)
    } catch (error: CancellationException) { throw error } catch (error: Exception) { if (generation == checkoutGeneration) _state.update { it.copy(checkoutMessage = (error as? ApiException)?.message ?: "Не удалось открыть оформление. Попробуйте ещё раз") } } finally { if (generation == checkoutGeneration) _state.update { it.copy(checkoutBusy = false) } }
}
