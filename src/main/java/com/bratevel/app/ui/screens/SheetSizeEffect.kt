/*
 * Animates the sheet open when a Sheet is shown and closed when none is, with 260 or 220 ms
 * ease-out tweens unless reduce is set.
 */
package com.bratevel.app.ui.screens

import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import com.bratevel.app.ui.Sheet
import com.bratevel.app.ui.components.UiEaseOut
import kotlinx.coroutines.CoroutineScope

internal suspend fun animateSheetSize(
    hasSize: Boolean,
    shown: Sheet?,
    motion: SheetMotion,
    scope: CoroutineScope,
    reduce: Boolean,
    last: MutableState<Sheet?>,
) {
    // Nothing to animate until the sheet has been measured.
    if (!hasSize) return
    val opening = shown != null
    val spec = if (reduce) null else tween<Float>(
        durationMillis = if (opening) 260 else 220,
        easing = UiEaseOut,
    )
    motion.settle(scope, opening, spec) {
        // Only after closing are last cleared and motion reset, so the next opening starts fresh.
        if (!opening) {
            last.value = null
            motion.reset()
        }
    }
}
