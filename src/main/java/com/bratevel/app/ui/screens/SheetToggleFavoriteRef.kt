/*
 * Binds an AppViewModel into a lambda that forwards each string to toggleFavoriteCountry.
 */
package com.bratevel.app.ui.screens

import com.bratevel.app.ui.AppViewModel

internal fun toggleFavoriteCountryRef(viewModel: AppViewModel): (String) -> Unit = {
    viewModel.toggleFavoriteCountry(it)
}
