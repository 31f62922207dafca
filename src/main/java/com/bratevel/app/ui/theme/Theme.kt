/*
 * Defines a light and a dark RumiColors palette, a LocalRumi provider that falls back to the light
 * one, and RumiTheme, which provides the chosen palette and passes a scheme built from its fields,
 * together with content, to MaterialTheme. The gradient helpers run a linear gradient across the
 * given size. ts wraps its float sizes in the sp unit and builds a TextStyle from them.
 */
package com.bratevel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Arguments are positional, so their order must match the RumiColors constructor; the leading
 * false marks this palette as light.
 */
val LightRumi = RumiColors(
    false,
    Color.White, Color.White, Color(0xFF1D1D1F),
    Color(0xFF6E6E73), Color(0xFFE5DCEF), Color(0xFFF9F5FE),
    Color(0xFF7132B4), Color(0xFFF4ECFF), Color(0xFF137B6A),
    Color(0xFF7132B4), Color(0xFFFFF2E8), Color(0xFF956025),
    Color(0xFFE5F6F1), Color(0xFFF7F0FE), Color(0xFFF0ECFF),
    Color(0xFFD8BFF3), Color(0x80FFFFFF), Color(0xFFA54251),
    Color(0xFFECC5CD), Color(0xFFBD5267), Color(0xFFCDEFD6),
    Color(0xFF195C3A), Color(0xFFCCEEE2), Color(0xFFC0E6D9),
    Color(0x66000000),
)

/**
 * The leading true marks this palette as dark; every colour sits in the same position as in
 * LightRumi.
 */
val DarkRumi = RumiColors(
    true,
    Color(0xFF08070D), Color(0xFF171224), Color(0xFFF5F2FC),
    Color(0xFFAAA2BB), Color(0xFF2A2337), Color(0xFF0F0C17),
    Color(0xFFC8A0EC), Color(0xFF211637), Color(0xFF74D9C4),
    Color(0xFFC8A0EC), Color(0xFF352C28), Color(0xFFF4BC83),
    Color(0xFF193A37), Color(0xFF211637), Color(0xFF302743),
    Color(0xFF594472), Color(0x09FFFFFF), Color(0xFFFFA6B3),
    Color(0xFFECC5CD), Color(0xFFBD5267), Color(0xFF193D39),
    Color(0xFF88E1CD), Color(0x0BFFFFFF), Color(0x20FFFFFF),
    Color(0x99000000),
)

// Вне RumiTheme по умолчанию отдаётся светлая палитра.
val LocalRumi: ProvidableCompositionLocal<RumiColors> = staticCompositionLocalOf { LightRumi }

@Composable
fun RumiTheme(
    mode: String = "system",
    content: @Composable () -> Unit,
) {
    // Палитра всегда тёмная: любое значение mode даёт DarkRumi.
    val rumi = DarkRumi
    // Palette fields fill the named slots of a dark scheme; the other slots keep its defaults.
    val md = darkColorScheme(
        primary = rumi.blue, onPrimary = Color.White,
        background = rumi.bg, onBackground = rumi.ink, surface = rumi.surface, onSurface = rumi.ink,
        surfaceVariant = rumi.soft, onSurfaceVariant = rumi.muted, surfaceTint = rumi.blue,
        outline = rumi.line,
    )
    // Only content composed inside this block reads rumi from LocalRumi; callers outside it get
    // LightRumi.
    CompositionLocalProvider(LocalRumi provides rumi) {
        MaterialTheme(md, content = content)
    }
}

/**
 * For a 200×50 size, the gradient runs from (0, 0) to (200, 50).
 */
fun actionGradient(colors: RumiColors, size: Size, pressed: Boolean = false): Brush {
    val stops = listOf(Color(0xFF9C5CFA), Color(0xFF8840ED), Color(0xFF692FCA))
    return Brush.linearGradient(stops, start = Offset.Zero, end = Offset(size.width, size.height))
}

/**
 * For a 300×100 size, start is (0, 30) and end is (300, 70), so the gradient runs across the
 * middle band.
 */
fun signInActionGradient(size: Size): Brush {
    val stops = listOf(Color(0xFF9C5CFA), Color(0xFF8840ED))
    val start = Offset(0f, size.height * 0.3f)
    val end = Offset(size.width, size.height * 0.7f)
    return Brush.linearGradient(stops, start = start, end = end)
}

fun ts(size: Float, lineHeight: Float, weight: FontWeight = FontWeight.Normal, letterSpacing: Float = 0f): TextStyle {
    // A zero spacing stays unspecified instead of being wrapped as sp.
    val spacing = if (letterSpacing == 0f) TextUnit.Unspecified else letterSpacing.sp
    return TextStyle(
        fontSize = size.sp, fontWeight = weight, letterSpacing = spacing, lineHeight = lineHeight.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
    )
}
