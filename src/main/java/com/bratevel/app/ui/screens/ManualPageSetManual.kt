/*
 * Adapts the view model's manual-text setter to a one-argument function value.
 */
package com.bratevel.app.ui.screens

class ManualPageSetManual(private val receiver: com.bratevel.app.ui.AppViewModel) : Function1<String, Unit> {
    override fun invoke(text: String) = receiver.setManual(text)
}
