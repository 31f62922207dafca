/*
 * Adapts the view model's free-trial start to a no-argument function value.
 */
package com.bratevel.app.ui.screens

class HomePageStartFreeTrial(private val receiver: com.bratevel.app.ui.AppViewModel) : Function0<Unit> {
    override fun invoke() = receiver.startFreeTrial()
}
