/*
 * One selectable location, whose isAuto and isBypass flags steer PinnedLocation.choose.
 */
package com.bratevel.app.vpn

data class Location(
    val id: String,
    val index: Int,
    val remarks: String,
    val title: String,
    val subtitle: String,
    val code: String,
    val isAuto: Boolean,
    val isBypass: Boolean,
)
