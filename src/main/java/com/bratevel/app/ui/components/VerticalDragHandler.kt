/*
 * A function object that forwards each pointer change, together with its stored tracker, state and
 * motion, to DragCallbacks.onDragStart.
 */
package com.bratevel.app.ui.components

import d2.c3_2
import k3.d_2
import kotlin.jvm.internal.r_2
import v2.a_2

class VerticalDragHandler(
    private val tracker: d_2,
    private val state: r_2,
    private val motion: c3_2,
) : (a_2) -> Unit {
    override fun invoke(change: a_2) {
        DragCallbacks.onDragStart(tracker, state, motion, change)
    }
}
