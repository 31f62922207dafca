/*
 * Holds a pkg string with its label; as a data class, equality compares both fields.
 */
package com.bratevel.app.ui

data class AppItem(
    val pkg: String,
    val label: String
)
