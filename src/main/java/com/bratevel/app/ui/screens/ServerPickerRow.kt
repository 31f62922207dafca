/*
 * Pairs a CountryItem with a string key that identifies one row.
 */
package com.bratevel.app.ui.screens

import com.bratevel.app.ui.CountryItem

internal data class ServerPickerRow(
    val key: String,
    val server: CountryItem,
)
