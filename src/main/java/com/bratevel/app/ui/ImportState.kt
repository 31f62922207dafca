/*
 * Two-state import status: Idle, or Checking holding a preview string.
 */
package com.bratevel.app.ui

sealed interface ImportState {
    data object Idle : ImportState
    data class Checking(val preview: String) : ImportState
}
