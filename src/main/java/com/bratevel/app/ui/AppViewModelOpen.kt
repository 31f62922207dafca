/*
 * Calls s, then shows the market sheet only if the navigation is still current and consent is
 * given.
 */
package com.bratevel.app.ui

import g9.c1_2

private suspend fun AppViewModel.openSheet(marketCheck: c1_2, navigationRequest: Long, requested: Sheet) {
        marketCheck.s()
        if (navigationRequest == marketNavigation && consented()) showSheet(marketSheet(requested))
    }
