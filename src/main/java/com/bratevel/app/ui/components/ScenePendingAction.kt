/*
 * A no-argument callback that chooses one of four actions by kind and casts its two stored
 * arguments to the types that action expects.
 */
package com.bratevel.app.ui.components

import android.view.View
import d2.c3_2
import d2.i1_2
import kotlin.jvm.internal.r_2

class ScenePendingAction(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : () -> Unit {
    override fun invoke() {
        // The casts do not check kind against the arguments, so a mismatched pair throws
        // ClassCastException. Any kind other than 0 to 2 takes the haptic branch.
        when (kind) {
            0 -> storePose(first as HeroPoseMemory, second as HeroPose)
            1 -> DragCallbacks.onDragCancel(first as r_2, second as c3_2)
            2 -> setStartTimeIfUnset(first as i1_2, second as c3_2)
            else -> hapticThenInvoke(first as View, second as () -> Unit)
        }
    }
}
