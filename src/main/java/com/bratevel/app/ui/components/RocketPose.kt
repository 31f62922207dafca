/*
 * Rocket position, scale and rotation, each with its own velocity. The defaults give an unscaled,
 * unrotated pose at rest with isInFront set to true.
 */
package com.bratevel.app.ui.components

import java.io.Serializable

data class RocketPose(
    val point: RocketPoint,
    val velocity: RocketPoint = RocketPoint.Zero,
    val scale: Double = 1.0,
    val scaleVelocity: Double = 0.0,
    val rotation: Double = 0.0,
    val rotationVelocity: Double = 0.0,
    val isInFront: Boolean = true,
) : Serializable
