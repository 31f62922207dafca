/*
 * The server title of the home card: while connected, the location the VPN reports, otherwise the
 * selected country; the automatic entry keeps its own title.
 */
package com.bratevel.app.ui.screens

import com.bratevel.app.ui.Connection
import com.bratevel.app.ui.UiState
import com.bratevel.app.ui.serverLocationLabel

fun homeLocationText(state: UiState): String {
    val connected = state.vpn == Connection.CONNECTED
    val id = if (connected) state.vpnLocationId ?: state.country else state.country
    val item = state.countries.firstOrNull { it.id == id }
    return when {
        // A location the list does not hold shows what the VPN reported, or the automatic title.
        item == null -> state.vpnLocationTitle?.takeIf { connected } ?: "Автовыбор"
        item.title == "Автовыбор" -> item.title
        else -> serverLocationLabel(item.title, item.subtitle)
    }
}
