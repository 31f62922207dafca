/*
 * Defines the fixed set of UI events, each a data class or object carrying what that action needs,
 * such as an Intent, URLs, text or a settings action string.
 */
package com.bratevel.app.ui

import android.content.Intent

/**
 * Being sealed, a when over UiEvent can cover every case without an else branch.
 */
sealed interface UiEvent {
    data class RequestVpnPermission(val intent: Intent) : UiEvent
    data class OpenUrl(val url: String) : UiEvent {
        override fun toString(): String = "OpenUrl(url=$url)"
    }
    data class ShareText(val text: String) : UiEvent {
        override fun toString(): String = "ShareText(text=$text)"
    }
    data class OpenTelegramLogin(val primaryUrl: String, val fallbackUrl: String) : UiEvent
    data class OpenTelegramBot(val appUrl: String, val browserUrl: String) : UiEvent {
        /**
         * This toString prints neither URL, so logging this event shows no link contents.
         */
        override fun toString(): String = "OpenTelegramBot(<redacted>)"
    }
    data class OpenSettings(val action: String) : UiEvent {
        override fun toString(): String = "OpenSettings(action=$action)"
    }
    data object RequestNotifications : UiEvent
    data object RequestCamera : UiEvent
}
