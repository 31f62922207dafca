/*
 * Holds serializable screen geometry and derives the astronaut's bottom edge and the rocket's dock
 * point from it, scaling track offsets against a 194-unit reference height.
 */
package com.bratevel.app.ui.components

import java.io.Serializable
import kotlin.math.min

data class RocketLayout(
    val width: Double,
    val height: Double,
    val heroHeight: Double,
    val gap: Double,
    val trackHeight: Double,
    val dark: Boolean,
) : Serializable {
    val astronautBottom: Double
        get() = min(width * ASTRONAUT_WIDTH_FRACTION, heroHeight * ASTRONAUT_HEIGHT_FRACTION) / 2 + heroHeight / 2

    val trackScale: Double
        get() = trackHeight / TRACK_HEIGHT

    /**
     * Example: trackHeight 388 gives trackScale 2, so the default dock sits 280 below heroHeight +
     * gap and the raised one sits 108 below it.
     */
    fun dock(raised: Boolean = false): RocketPoint {
        return RocketPoint(
            x = width / 2,
            y = heroHeight + gap + (if (raised) TOP else BOTTOM) * trackScale,
        )
    }

    companion object {
        const val TOP = 54.0
        const val BOTTOM = 140.0
        const val TRACK_HEIGHT = 194.0
        const val ASTRONAUT_WIDTH_FRACTION = 0.8666666666666667
        const val ASTRONAUT_HEIGHT_FRACTION = 0.86
    }
}
