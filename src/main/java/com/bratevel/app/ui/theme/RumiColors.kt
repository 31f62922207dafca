package com.bratevel.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Цветовые токены темы: поверхности, текст, линии и акценты.
 * `dark = false` — светлый вариант, `dark = true` — тёмный.
 *
 * `action`, `onAction` и `toast` не зависят от варианта и одинаковы в обеих темах.
 */
@Immutable
data class RumiColors(
    val dark: Boolean,
    val bg: Color,
    val surface: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val soft: Color,
    val blue: Color,
    val blueSoft: Color,
    val cyan: Color,
    val violet: Color,
    val peach: Color,
    val peachInk: Color,
    val green: Color,
    val stage: Color,
    val trialHalo: Color,
    val buyBorder: Color,
    val buySymbol: Color,
    val errorText: Color,
    val errorLine: Color,
    val sceneError: Color,
    val launchConnected: Color,
    val launchConnectedInk: Color,
    val powerConnected: Color,
    val powerConnectedBorder: Color,
    val scrim: Color,
) {
    /** Основной цвет действия, общий для обеих тем. */
    val action: Color = Color(0xFF8840ED)
    /** Цвет содержимого поверх `action`. */
    val onAction: Color = Color.White
    /** Фон тоста. */
    val toast: Color = Color(0xFF28183E)
}
