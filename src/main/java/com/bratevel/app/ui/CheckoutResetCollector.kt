/*
 * On each Unit emission, cancels pending checkout and account-login work in the view model. It
 * then clears every checkout and account-login field in one state update, leaving
 * nothing busy or awaiting return.
 */
package com.bratevel.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CheckoutResetCollector(private val viewModel: AppViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        with(viewModel) {
            // Both cancellations run before the state below is cleared.
            invalidateCheckout(); cancelAccountLogin()
            _state.update {
                it.copy(
                    checkoutMessage = null,
                    checkoutBusy = false,
                    checkoutResumable = false,
                    checkoutCanCancel = false,
                    accountLoginPending = false,
                    externalLoginHandedOff = false,
                    loginError = null,
                )
            }
        }
    }
}
