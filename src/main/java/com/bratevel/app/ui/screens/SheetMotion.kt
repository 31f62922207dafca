/*
 * Tracks a sheet's offset as Compose state, so readers recompose when it changes: 0 means fully
 * open and height means fully closed. measure sets the height, drag shifts the offset by drag
 * deltas, and settle moves it to either end. settle animates in a coroutine when a spec is given;
 * otherwise it snaps. Every settle calls stop first, which cancels any running animation.
 */
package com.bratevel.app.ui.screens

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateTo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SheetMotion {
    var height: Int by mutableIntStateOf(0)
        private set
    var offset: Float by mutableFloatStateOf(0f)
    var settling: Boolean by mutableStateOf(false)
    private var movement: Job? = null

    fun measure(value: Int) {
        // On the first measurement the sheet starts closed: with height 0 and a value of 600,
        // offset becomes 600.
        if (height == 0) offset = value.toFloat()
        height = value
        offset = offset.coerceIn(0f, height.toFloat())
    }

    fun drag(amount: Float) {
        offset = (offset + amount).coerceIn(0f, height.toFloat())
    }

    fun reset() {
        height = 0
        offset = 0f
    }

    fun stop() {
        movement?.cancel()
        settling = false
    }

    fun settle(scope: CoroutineScope, open: Boolean, spec: AnimationSpec<Float>?, velocity: Float = 0f, finished: () -> Unit = {}) {
        stop()
        val target = if (open) 0f else height.toFloat()
        if (spec == null || offset == target) {
            offset = target
            finished()
        } else {
            settling = true
            movement = scope.launch {
                val state = AnimationState(offset, velocity)
                // Each frame is clamped to the current height, because measure may change that
                // height mid-animation.
                state.animateTo(target, spec) { offset = value.coerceIn(0f, height.toFloat()) }
                // If the job is cancelled by stop or by a newer settle, this snap and finished are
                // skipped.
                offset = if (open) 0f else height.toFloat()
                settling = false
                finished()
            }
        }
    }
}
