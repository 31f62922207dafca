/*
 * Adapts the view model's launch handler to a no-argument function value.
 */
package com.bratevel.app.ui.screens

class HomePageOnLaunch(private val receiver: com.bratevel.app.ui.AppViewModel) : Function0<Unit> {
    override fun invoke() = receiver.onLaunch()
}
