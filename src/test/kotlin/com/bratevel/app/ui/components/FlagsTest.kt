/*
 * Flag images from assets/flags: a known country code decodes, at a sample size that keeps it at
 * least as large as asked, the "uk" alias reaches the British flag, and an unknown code has none.
 */
package com.bratevel.app.ui.components

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlagsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun loadsKnownCountriesOnly() {
        val de = Flags.load(context, " DE ", 39)!!
        assertEquals(80 to 60, de.width to de.height)
        assertNotNull(Flags.load(context, "uk"))
        assertNull(Flags.load(context, "xx"))
    }
}
