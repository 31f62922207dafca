/*
 * Turns a release velocity and the current offset into one settle call on SheetMotion, passing a
 * callback that calls closeCurrent only when the sheet is dismissed.
 */
package com.bratevel.app.ui.screens

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.bratevel.app.ui.Sheet
import kotlinx.coroutines.CoroutineScope

// Decides after a drag whether the sheet closes (fast downward fling or dragged past the
// peek distance) or springs back open.
internal suspend fun settleSheet(
    shown: Sheet?,
    density: Density,
    motion: SheetMotion,
    scope: CoroutineScope,
    reduce: Boolean,
    settleSpec: AnimationSpec<Float>,
    closeCurrent: State<() -> Unit>,
    velocity: Float,
) {
    shown ?: return
    val peek = with(density) { 90.dp.toPx() }
    val velThresh = with(density) { 600.dp.toPx() }
    // Velocity outranks position: at density 2 the threshold is 1200 px, so 1500 closes, -1500
    // stays open, and 300 closes only past 180 px.
    val flung = if (velocity > velThresh) {
        true
    } else if (velocity < -velThresh) {
        false
    } else {
        motion.offset > peek
    }
    motion.settle(scope, !flung, if (reduce) null else settleSpec, velocity) {
        if (flung) closeCurrent.value()
    }
}
