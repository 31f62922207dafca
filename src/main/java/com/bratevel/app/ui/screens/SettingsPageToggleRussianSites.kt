/*
 * Adapts the view model's Russian-sites toggle to a no-argument function value.
 */
package com.bratevel.app.ui.screens

class SettingsPageToggleRussianSites(private val receiver: com.bratevel.app.ui.AppViewModel) : Function0<Unit> {
    override fun invoke() = receiver.toggleRussianSitesDirect()
}
