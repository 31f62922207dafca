/*
 * Runs one login step under a generation number and sends ordinary failures to the model's error
 * reporting. Afterwards it resets the login flags only if no newer attempt has started.
 */
package com.bratevel.app.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun runLoginAttempt(
    model: AppViewModel,
    action: suspend (Long, String?) -> Unit,
    generation: Long,
    key: String?,
) {
    try {
        action(generation, key)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of being reported as a
        // login error.
        throw error
    } catch (error: Exception) {
        model.reportLoginError(error, generation, key)
    } finally {
        clearLoginState(model, generation)
    }
}

// Only the attempt that is still the current one may reset the login flags.
private fun clearLoginState(model: AppViewModel, generation: Long) {
    if (generation == model.loginGeneration) model._state.update {
        it.copy(
            emailLoginInProgress = false,
            accountLoginPending = false,
        )
    }
}
