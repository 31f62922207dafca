/*
 * Forwards to the SheetMotion's stop so it can be called from a coroutine.
 */
package com.bratevel.app.ui.screens

internal suspend fun stopSheetMotion(motion: SheetMotion) {
    motion.stop()
}
