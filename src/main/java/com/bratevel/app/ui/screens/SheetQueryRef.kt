/*
 * Binds an AppViewModel into a lambda that forwards each string to setQuery.
 */
package com.bratevel.app.ui.screens

import com.bratevel.app.ui.AppViewModel

internal fun setQueryRef(viewModel: AppViewModel): (String) -> Unit = {
    viewModel.setQuery(it)
}
