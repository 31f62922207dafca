/*
 * Finishes a login that was interrupted: a stored pending login is completed directly, and
 * otherwise the saved attempt is polled. Failures go to reportLoginError with the same generation
 * and key, while cancellation propagates unchanged.
 */
package com.bratevel.app.ui

import com.bratevel.app.data.LoginAttempt
import com.bratevel.app.data.PendingLogin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.resumePendingLogin(
    pending: PendingLogin?,
    attempt: LoginAttempt,
    loginKey: String,
    gen: Long,
) {
    try {
        if (pending != null) completePendingLogin(pending, gen)
        else pollSavedLogin(attempt, gen, loginKey)
    } catch (e: CancellationException) {
        // This is rethrown before the general catch, so cancelling the coroutine stops it instead
        // of being reported as a login failure.
        throw e
    } catch (e: Exception) {
        reportLoginError(e, gen, loginKey, loginIdentityAnchor)
    } finally {
        // Only the newest login attempt clears the progress flags
        if (gen == loginGeneration) {
            _state.update {
                it.copy(
                    accountLoginPending = false,
                    externalLoginHandedOff = false,
                    telegramLoginCompleting = false,
                    loginRecoveryAvailable = false,
                )
            }
        }
    }
}
