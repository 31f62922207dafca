/*
 * Chains a background refresh behind the previous job and clears the refreshing flag whatever
 * happens.
 */
package com.bratevel.app.ui

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

/** Waits for the previous job, then refreshes silently if the same import is still current. **/
internal suspend fun AppViewModel.refreshServersAfter(previous: Job?, url: String, generation: Long) {
    try {
        previous?.join()
        // Checked after waiting because the subscription or import may change meanwhile, and the
        // started refresh is joined so refreshing stays true until it ends.
        if (url == graph.subscriptionUrl && generation == importOp) refreshSilently(reloadVpn = true, background = true)?.join()
    } finally {
        _state.update { it.copy(serversRefreshing = false) }
    }
}
