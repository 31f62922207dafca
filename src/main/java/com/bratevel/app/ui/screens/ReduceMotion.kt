/*
 * The reduce-motion flag that RumiRoot provides to every screen and shared component.
 */
package com.bratevel.app.ui.screens

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to false when no provider is present; RumiRoot provides its reduceMotion argument here.
 * As a static local, a change recomposes the whole provided subtree.
 */
val LocalReduceMotion = staticCompositionLocalOf { false }
