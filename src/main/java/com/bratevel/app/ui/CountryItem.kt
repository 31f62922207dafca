/*
 * Immutable list-row data for one country; ping defaults to empty.
 */
package com.bratevel.app.ui

data class CountryItem(val id: String, val title: String, val subtitle: String, val code: String, val ping: String = "")
