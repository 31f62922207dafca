/*
 * Defines a light and a dark RumiColors palette, a LocalRumi provider that falls back to the light
 * one, and RumiTheme, which provides the chosen palette and passes a scheme built from its fields,
 * together with content, to n0_2.b. The gradient helpers take a size packed into a Long, with the
 * width's float bits in the high 32 bits and the height's in the low 32. They repack their offsets
 * the same way before calling c0_2. ts wraps its float sizes in the sp unit and passes them to
 * o0_2.
 */
package com.bratevel.app.ui.theme

import a4.o0_2
import a4.y_2
import androidx.compose.runtime.Composable
import c2.e_2
import d2.b2_2
import d2.b_2
import d2.d3_2
import e4.l_2
import l4.f_2
import w2.c0_2
import w2.k0_2
import w2.o_2
import w2.s_2
import compose.content.n0_2
import compose.content.z_2

/**
 * Arguments are positional, so their order must match the RumiColors constructor; the leading
 * false marks this palette as light.
 */
val LightRumi = RumiColors(
    false,
    s_2.c, s_2.c, k0_2.d(0xFF1D1D1F),
    k0_2.d(0xFF6E6E73), k0_2.d(0xFFE5DCEF), k0_2.d(0xFFF9F5FE),
    k0_2.d(0xFF7132B4), k0_2.d(0xFFF4ECFF), k0_2.d(0xFF137B6A),
    k0_2.d(0xFF7132B4), k0_2.d(0xFFFFF2E8), k0_2.d(0xFF956025),
    k0_2.d(0xFFE5F6F1), k0_2.d(0xFFF7F0FE), k0_2.d(0xFFF0ECFF),
    k0_2.d(0xFFD8BFF3), k0_2.d(0x80FFFFFF), k0_2.d(0xFFA54251),
    k0_2.d(0xFFECC5CD), k0_2.d(0xFFBD5267), k0_2.d(0xFFCDEFD6),
    k0_2.d(0xFF195C3A), k0_2.d(0xFFCCEEE2), k0_2.d(0xFFC0E6D9),
    k0_2.c(0x66000000),
)

/**
 * The leading true marks this palette as dark; every colour sits in the same position as in
 * LightRumi.
 */
val DarkRumi = RumiColors(
    true,
    k0_2.d(0xFF08070D), k0_2.d(0xFF171224), k0_2.d(0xFFF5F2FC),
    k0_2.d(0xFFAAA2BB), k0_2.d(0xFF2A2337), k0_2.d(0xFF0F0C17),
    k0_2.d(0xFFC8A0EC), k0_2.d(0xFF211637), k0_2.d(0xFF74D9C4),
    k0_2.d(0xFFC8A0EC), k0_2.d(0xFF352C28), k0_2.d(0xFFF4BC83),
    k0_2.d(0xFF193A37), k0_2.d(0xFF211637), k0_2.d(0xFF302743),
    k0_2.d(0xFF594472), k0_2.c(0x09FFFFFF), k0_2.d(0xFFFFA6B3),
    k0_2.d(0xFFECC5CD), k0_2.d(0xFFBD5267), k0_2.d(0xFF193D39),
    k0_2.d(0xFF88E1CD), k0_2.c(0x0BFFFFFF), k0_2.c(0x20FFFFFF),
    k0_2.d(0x99000000),
)

// Вне RumiTheme по умолчанию отдаётся светлая палитра.
val LocalRumi: b2_2<RumiColors> = d3_2 { LightRumi }

@Composable
fun RumiTheme(
    mode: String = "system",
    content: @Composable () -> Unit,
) {
    // Палитра всегда тёмная: любое значение mode даёт DarkRumi.
    val rumi = DarkRumi
    // Palette fields fill fixed positional slots, and ink and blue are each used twice, so
    // reordering shifts every following colour.
    val md = z_2(
        rumi.blue, s_2.c, e_2.t, e_2.h, e_2.d, e_2.x, e_2.k, e_2.y, e_2.l, e_2.I, e_2.o, e_2.J, e_2.p,
        rumi.bg, rumi.ink, rumi.surface, rumi.ink, rumi.soft, rumi.muted, rumi.blue,
        e_2.e, e_2.c, e_2.a, e_2.f, e_2.b, e_2.g,
        rumi.line,
        e_2.s, e_2.w,
        e_2.B, e_2.H, e_2.C, e_2.D, e_2.E, e_2.F, e_2.G,
        e_2.u, e_2.v, e_2.i, e_2.j, e_2.z, e_2.A,
        e_2.m, e_2.n, e_2.K, e_2.L, e_2.q, e_2.r,
    )
    // Only content composed inside this block reads rumi from LocalRumi; callers outside it get
    // LightRumi.
    b_2.a(LocalRumi.a(rumi)) {
        n0_2.b(md, null, null, content)
    }
}

/**
 * For a 200×50 size, end becomes the offset (200, 50), while start 0L has all-zero bits and so
 * unpacks to (0, 0).
 */
fun actionGradient_12SF9DM(colors: RumiColors, size: Long, pressed: Boolean = false): o_2 {
    val stops = listOf(k0_2.d(0xFF9C5CFA), k0_2.d(0xFF8840ED), k0_2.d(0xFF692FCA))
    val width = Float.fromBits((size shr 32).toInt())
    val height = Float.fromBits((size and 0xFFFFFFFFL).toInt())
    // Конечная точка (width, height), упакованная в Long как Offset.
    val end = (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xFFFFFFFFL)
    return c0_2(stops, null, 0L, end)
}

/**
 * For a 300×100 size, start is (0, 30) and end is (300, 70), so the gradient runs across the
 * middle band.
 */
fun signInActionGradient_uvyYCjk(size: Long): o_2 {
    val stops = listOf(k0_2.d(0xFF9C5CFA), k0_2.d(0xFF8840ED))
    val heightBits = (size and 0xFFFFFFFFL).toInt()
    val startY = Float.fromBits(heightBits) * 0.3f
    val start = (0.0f.toRawBits().toLong() shl 32) or (startY.toRawBits().toLong() and 0xFFFFFFFFL)
    val width = Float.fromBits((size shr 32).toInt())
    val endY = Float.fromBits(heightBits) * 0.7f
    val end = (endY.toRawBits().toLong() and 0xFFFFFFFFL) or (width.toRawBits().toLong() shl 32)
    return c0_2(stops, null, start, end)
}

fun ts(size: Float, lineHeight: Float, weight: l_2 = l_2.R, letterSpacing: Float = 0f): o0_2 {
    // 4294967296L — тип единицы sp.
    val fontSize = e0.i_2.G(size, 4294967296L)
    val lineHeightSp = e0.i_2.G(lineHeight, 4294967296L)
    // A zero spacing uses m4.o_2.c instead of being wrapped as sp.
    val spacing = if (letterSpacing == 0f) m4.o_2.c else e0.i_2.G(letterSpacing, 4294967296L)
    return o0_2(0L, fontSize, weight, spacing, 0, lineHeightSp, y_2(), l4.i_2(f_2.b, 0), 15073113)
}
