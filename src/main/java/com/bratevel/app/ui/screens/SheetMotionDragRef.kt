/*
 * Wraps a SheetMotion in a lambda that passes each Float to drag.
 */
package com.bratevel.app.ui.screens

internal fun sheetMotionDragRef(motion: SheetMotion): (Float) -> Unit = {
    motion.drag(it)
}
