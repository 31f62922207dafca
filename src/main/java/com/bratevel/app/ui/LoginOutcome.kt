/*
 * How a sign-in handed to Telegram or Google came back to the app: with the callback link, or
 * cancelled before any link arrived.
 */
package com.bratevel.app.ui

import android.net.Uri

sealed interface LoginOutcome {
    data class Returned(val uri: Uri) : LoginOutcome
    data object Cancelled : LoginOutcome
}
