/*
 * Set-up shared by the tests that need an account: a new one holding a trial at the stand-in cabinet
 * (stubs/host), made through the app's own API client.
 */
package com.bratevel.app

import kotlinx.coroutines.runBlocking
import stubs.host.StandInHosts

/** Signs a new account in by its email code and takes the trial; returns the subscription URL, the session stays saved. */
fun Graph.trialAccount(email: String): String = runBlocking {
    account.requestEmailCode(email, listOf("offer", "privacy"))
    account.saveSession(account.verifyEmailCode(email, StandInHosts.shared().cabinet.codeFor(email)!!))
    account.activateTrial()
    account.subscription().subscription!!.subscriptionUrl!!
}
