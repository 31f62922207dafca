/*
 * Holds the top and bottom padding sizes as a Dp pair.
 */
package com.bratevel.app.ui.screens

import androidx.compose.ui.unit.Dp

data class Insets(val top: Dp, val bottom: Dp)
