/*
 * Vertical offset and rotation from hover or liftoff; Rest has both at zero.
 */
package com.bratevel.app.ui.components

internal data class HeroLift(val y: Double, val rotation: Double) {
    companion object {
        val Rest = HeroLift(0.0, 0.0)
    }
}
