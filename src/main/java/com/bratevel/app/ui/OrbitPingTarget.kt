package com.bratevel.app.ui

/** Хост и порт сервера для пинга. */
data class OrbitPingTarget(val host: String, val port: Int)
