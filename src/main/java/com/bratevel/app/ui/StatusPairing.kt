package com.bratevel.app.ui

import com.bratevel.app.vpn.VpnStatus

/** Собирает статус VPN и флаг в пару для комбинированного обновления UI. */
internal fun pairStatus(status: VpnStatus, serviceRunning: Boolean): Pair<VpnStatus, Boolean> = Pair(status, serviceRunning)
