/*
 * Holds one star's normalized position, dp size, twinkle timing and shape.
 */
package com.bratevel.app.ui.components

internal data class HomeKitStar(
    val x: Float,
    val y: Float,
    val size: Float,
    val period: Double,
    val phase: Double,
    val sparkle: Boolean,
)
