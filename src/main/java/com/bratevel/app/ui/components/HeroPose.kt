/*
 * Vertical offset and scale blended by pose; Rest means no offset and unit scale.
 */
package com.bratevel.app.ui.components

internal data class HeroPose(val y: Double, val scale: Double) {
    companion object {
        val Rest = HeroPose(0.0, 1.0)
    }
}
