/*
 * Signs the user in through Telegram or Google for AppViewModel. The Telegram path tries the
 * native configuration first when one is available, then falls back to a bot deep link whose poll
 * token is stored and polled. The Google path checks availability, builds a verifier-based
 * authorization and waits for the native result. loginCurrent is rechecked after each suspending
 * step so that a superseded request stops.
 */
package com.bratevel.app.ui

import android.net.Uri
import android.util.Log
import com.bratevel.app.data.ApiErrors
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loginWithProvider(google: Boolean, request: Long, session: String) {
    if (!google) {
        // When the bot flow is forced for Play, native stays null and only the bot path below
        // runs.
        val native = if (useTelegramBotForPlay()) null else graph.account.telegramNativeConfiguration()
        Log.i("RumiAuth", if (native == null) "telegram_bot_config" else "telegram_native_config")
        if (!loginCurrent(request, session)) return
        if (native != null) {
            val snapshot = _state.value
            // Every listed registration document must be accepted; otherwise the login fails with
            // 400 before anything is begun.
            val requiredMatches = snapshot.registrationDocuments.all { it in snapshot.acceptedRegistrationDocuments }
            if (!requiredMatches) ApiErrors.fail(400, "Подтвердите документы регистрации перед входом")
            val pending = graph.telegramLogin.begin(
                native,
                requireNotNull(loginIdentityAnchor),
                session,
                snapshot.registrationDocuments.filter { it in snapshot.acceptedRegistrationDocuments },
                graph.pendingLogin.reservation()?.returnState ?: ApiErrors.fail(409, "Попытка входа отменена"),
            )
            // A true result ends the flow; on false the request is checked again because awaiting
            // suspended.
            if (awaitNativeTelegramLogin(pending, request, session, true)) return
            // Native login did not complete; continue with the bot flow below.
            if (!loginCurrent(request, session)) return
        }
        val attempt = graph.account.requestTelegramToken()
        Log.i("RumiAuth", "telegram_bot_attempt_created")
        // Token and bot username are validated before being put into a URI; a mismatch throws
        // IllegalArgumentException.
        require(attempt.token.matches(Regex("[A-Za-z0-9_-]{16,128}")))
        require(attempt.botUsername.matches(Regex("[A-Za-z0-9_]{3,64}")))
        if (!loginCurrent(request, session)) return
        val stored = graph.pendingLogin.attachPollToken(
            requireNotNull(loginAttemptId),
            attempt.token,
            attempt.expiresIn,
        ) ?: ApiErrors.fail(409, "Не удалось сохранить вход. Попробуйте ещё раз")
        val telegramUri = Uri.parse("tg://resolve")
            .buildUpon()
            .appendQueryParameter("domain", attempt.botUsername)
            .appendQueryParameter("start", "webauth_${attempt.token}")
            .build()
            .toString()
        _state.update { it.copy(externalLoginHandedOff = true) }
        _events.emit(UiEvent.OpenTelegramBot(telegramUri, "https://t.me/${attempt.botUsername}?start=webauth_${attempt.token}"))
        pollSavedLogin(stored, request, session)
        return
    }
    if (!graph.account.googleAvailable()) ApiErrors.fail(
        503,
        "Google-вход временно недоступен. Используйте почту или Telegram",
    )
    // The reservation is read before the authorization request, so a cancelled attempt fails early
    // with 409.
    val reserved = graph.pendingLogin.reservation() ?: ApiErrors.fail(409, "Попытка входа отменена")
    val verifier = graph.googleLogin.verifier()
    val documents = _state.value.registrationDocuments.filter { it in _state.value.acceptedRegistrationDocuments }
    if (!_state.value.registrationDocuments.all { it in documents }) {
        ApiErrors.fail(400, "Подтвердите документы регистрации перед входом")
    }
    val authorization = graph.account.googleAuthorization(graph.googleLogin.challenge(verifier), documents)
    if (!loginCurrent(request, session)) return
    val login = graph.googleLogin.begin(reserved, verifier, authorization)
    awaitNativeGoogleLogin(login, request, session, authorization.authorizeUrl)
}
