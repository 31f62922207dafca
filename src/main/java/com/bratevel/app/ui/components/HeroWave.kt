/*
 * Scale and opacity of one success wave from successWaves.
 */
package com.bratevel.app.ui.components

internal data class HeroWave(val scale: Double, val opacity: Double)
