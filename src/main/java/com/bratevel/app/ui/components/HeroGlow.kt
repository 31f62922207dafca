/*
 * Horizontal scale, vertical scale and opacity computed by HeroMotion.glow.
 */
package com.bratevel.app.ui.components

internal data class HeroGlow(val scaleX: Float, val scaleY: Float, val opacity: Float)
