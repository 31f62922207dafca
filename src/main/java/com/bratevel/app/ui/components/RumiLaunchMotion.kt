/*
 * Computes the launch intro as a pure function of elapsed time. frame eases three progress values
 * (fly-in, title and dismiss) and builds a LaunchFrame from them. totalDurationMillis gives the
 * intro's full length, and shouldShowIntro decides whether it plays at all. Reduced motion keeps
 * position, scale and tilt still and uses shorter fades.
 */
package com.bratevel.app.ui.components

internal object RumiLaunchMotion {
    const val FLY_IN_MS = 460L
    const val TITLE_DELAY_MS = 180L
    const val TITLE_FADE_MS = 220L
    const val DISMISS_START_MS = 580L
    const val DISMISS_FADE_MS = 200L
    const val REDUCED_DISMISS_START_MS = 160L
    const val REDUCED_FADE_MS = 120L

    /**
     * Full mode runs 580 + 200 = 780 ms and reduced mode 160 + 120 = 280 ms. These match the
     * moment frame reports the intro as finished when the default dismiss start is used.
     */
    fun totalDurationMillis(reducedMotion: Boolean): Long =
        if (reducedMotion) REDUCED_DISMISS_START_MS + REDUCED_FADE_MS else DISMISS_START_MS + DISMISS_FADE_MS

    fun shouldShowIntro(enabled: Boolean, deepLink: Boolean, isScreenshotHarness: Boolean, reducedMotion: Boolean = false): Boolean =
        enabled && !deepLink && !isScreenshotHarness && !reducedMotion

    fun frame(elapsedMillis: Long, reducedMotion: Boolean, dismissStartMillis: Long? = null): LaunchFrame {
        val elapsed = elapsedMillis.coerceAtLeast(0L)
        val flyIn = ease(elapsed, if (reducedMotion) RumiLaunchMotion.REDUCED_FADE_MS else FLY_IN_MS)
        // The title starts 180 ms in, so at 300 ms elapsed it is 120/220 of the way through its
        // fade. Before the delay, the negative value goes to ease unchanged.
        val titleElapsed = elapsed - if (reducedMotion) 0L else TITLE_DELAY_MS
        val title = ease(titleElapsed, if (reducedMotion) REDUCED_FADE_MS else TITLE_FADE_MS)
        val defaultDismissStart = if (reducedMotion) RumiLaunchMotion.REDUCED_DISMISS_START_MS else DISMISS_START_MS
        // A requested dismiss start can only bring the dismissal forward.
        val dismissStart = minOf(defaultDismissStart, dismissStartMillis?.coerceAtLeast(0L) ?: defaultDismissStart)
        val dismiss = ease(
            elapsed - dismissStart,
            if (reducedMotion) RumiLaunchMotion.REDUCED_FADE_MS else DISMISS_FADE_MS,
        )

        // The offsets of -18 and 36, the 0.06 scale shortfall and the -3 tilt all shrink with 1 -
        // flyIn. The final flag turns true once the dismiss fade has fully elapsed, for example at
        // 780 ms by default.
        return LaunchFrame(
            if (reducedMotion) 0.0 else -18.0 * (1.0 - flyIn),
            if (reducedMotion) 0.0 else 36.0 * (1.0 - flyIn),
            if (reducedMotion) 1.0 else 0.94 + (0.06 * flyIn),
            if (reducedMotion) 0.0 else -3.0 * (1.0 - flyIn),
            flyIn,
            title,
            1.0 - dismiss,
            elapsed >= dismissStart + (if (reducedMotion) RumiLaunchMotion.REDUCED_FADE_MS else DISMISS_FADE_MS),
        )
    }

    // Eased progress of elapsedMillis through durationMillis.
    private fun ease(elapsedMillis: Long, durationMillis: Long) =
        HeroMotion.ease(elapsedMillis.toDouble() / durationMillis.toDouble(), 0.0, 0.58)
}
