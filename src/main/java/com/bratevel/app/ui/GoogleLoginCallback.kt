/*
 * Suspends the caller until the shared CompletableDeferred completes, then returns its
 * LoginOutcome.
 */
package com.bratevel.app.ui

import kotlinx.coroutines.CompletableDeferred

internal class GoogleLoginCallback(private val waiter: CompletableDeferred<LoginOutcome>) {
    suspend operator fun invoke(): LoginOutcome = waiter.await()
}
