/*
 * Holds download and upload byte counts, both defaulting to zero.
 */
package com.bratevel.app.vpn

data class TrafficStats(val downBytes: Long = 0, val upBytes: Long = 0)
