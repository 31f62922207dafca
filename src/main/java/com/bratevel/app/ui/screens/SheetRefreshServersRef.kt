/*
 * Binds an AppViewModel into a lambda that calls refreshServers each time it runs.
 */
package com.bratevel.app.ui.screens

import com.bratevel.app.ui.AppViewModel

internal fun refreshServersRef(viewModel: AppViewModel): () -> Unit = {
    viewModel.refreshServers()
}
