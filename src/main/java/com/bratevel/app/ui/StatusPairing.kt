package com.bratevel.app.ui

import com.bratevel.app.vpn.VpnStatus

/** Собирает статус VPN и флаг в пару для комбинированного обновления UI. */
private fun pairStatus(status: VpnStatus, tor: Boolean): Pair<VpnStatus, Boolean> = Pair(status, tor)
