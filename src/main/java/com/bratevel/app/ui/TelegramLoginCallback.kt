/*
 * Suspends until the given CompletableDeferred is completed elsewhere and returns that
 * LoginOutcome.
 */
package com.bratevel.app.ui

import kotlinx.coroutines.CompletableDeferred

internal class TelegramLoginCallback(private val waiter: CompletableDeferred<LoginOutcome>) {
    suspend operator fun invoke(): LoginOutcome = waiter.await()
}
