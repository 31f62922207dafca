/*
 * A point already scaled to the caller's width and height.
 */
package com.bratevel.app.ui.components

internal data class HeroPoint(val x: Double, val y: Double)
