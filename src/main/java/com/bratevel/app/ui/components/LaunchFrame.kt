/*
 * Holds one animation snapshot: position, scale, rotation, three opacities and a completion flag.
 */
package com.bratevel.app.ui.components

data class LaunchFrame(
    val x: Double,
    val y: Double,
    val scale: Double,
    val rotation: Double,
    val astronautOpacity: Double,
    val titleOpacity: Double,
    val sceneOpacity: Double,
    val finished: Boolean,
)
