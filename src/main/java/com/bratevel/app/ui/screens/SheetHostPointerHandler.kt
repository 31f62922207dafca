/*
 * Exposes one shared pointer-input handler that runs detectTapGestures with a no-op callback, so
 * each tap is recognised and its position discarded.
 */
package com.bratevel.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes taps on the sheet without acting on them.
internal object SheetHostPointerHandler {
    fun onPointerEvent(position: Offset) = Unit

    val handler: PointerInputEventHandler = PointerInputEventHandler {
        detectTapGestures(onTap = ::onPointerEvent)
    }
}
