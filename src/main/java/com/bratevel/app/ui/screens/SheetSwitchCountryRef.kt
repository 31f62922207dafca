/*
 * Binds an AppViewModel into a lambda that forwards each string to switchCountry.
 */
package com.bratevel.app.ui.screens

import com.bratevel.app.ui.AppViewModel

internal fun switchCountryRef(viewModel: AppViewModel): (String) -> Unit = {
    viewModel.switchCountry(it)
}
