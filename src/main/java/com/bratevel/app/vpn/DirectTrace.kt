/*
 * Runs a direct trace with a Prober client; any error gives null, but cancellation is rethrown.
 */
package com.bratevel.app.vpn

import java.util.concurrent.CancellationException

private suspend fun directTrace(): Prober.Trace? {
    return try {
        Prober.client(6).let { Prober.traceDirect(it) }
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        null
    }
}
