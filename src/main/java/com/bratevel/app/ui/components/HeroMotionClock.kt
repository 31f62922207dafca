/*
 * Counts animation time only between consecutive frames. pause() drops the last timestamp, so the
 * paused gap is never added, and a timestamp that goes backwards adds zero.
 */
package com.bratevel.app.ui.components

internal class HeroMotionClock(initialElapsedMs: Long = 0L) {
    private var elapsedNanos = initialElapsedMs * 1_000_000L
    private var lastFrameNanos: Long? = null

    fun elapsedMillis(): Long = elapsedNanos / 1_000_000L

    fun frame(frameTimeNanos: Long): Long {
        val lastFrameNanos = lastFrameNanos
        if (lastFrameNanos != null) {
            elapsedNanos += (frameTimeNanos - lastFrameNanos).coerceAtLeast(0L)
        }
        this.lastFrameNanos = frameTimeNanos
        return elapsedMillis()
    }

    fun pause() {
        lastFrameNanos = null
    }
}
