/*
 * Immutable 2D vector of doubles with componentwise addition and subtraction and scalar scaling.
 * It is Serializable so it can be stored inside a serialized pose.
 */
package com.bratevel.app.ui.components

import java.io.Serializable

data class RocketPoint(
    val x: Double,
    val y: Double,
) : Serializable {
    operator fun plus(other: RocketPoint): RocketPoint = RocketPoint(x + other.x, y + other.y)

    operator fun minus(other: RocketPoint): RocketPoint = RocketPoint(x - other.x, y - other.y)

    operator fun times(scalar: Double): RocketPoint = RocketPoint(x * scalar, y * scalar)

    companion object {
        val Zero = RocketPoint(0.0, 0.0)
    }
}
