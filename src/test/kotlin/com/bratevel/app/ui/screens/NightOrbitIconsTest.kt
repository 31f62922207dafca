/*
 * The launcher icon picker: a choice enables its activity-alias and disables every other one, and
 * a device left on a retired icon is moved to Night.
 */
package com.bratevel.app.ui.screens

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.content.pm.PackageManager.DONT_KILL_APP
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Each test reads the enabled setting of every launcher alias from the package manager and checks
 * each alias by name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NightOrbitIconsTest {
    @get:Rule val compose = createComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every alias under com.bratevel.app.launcher the tests check. An alias missing here would go
     * unchecked.
     */
    private val aliases = listOf("Default", "Classic", "Light", "Night", "NightOriginal", "Violet", "Flat", "Graphite", "Amethyst", "Lavender")

    private fun state(name: String) =
        context.packageManager.getComponentEnabledSetting(ComponentName(context, "com.bratevel.app.launcher.$name"))

    @Test
    fun choosingAnIconEnablesOnlyItsAlias() {
        compose.setContent { NightOrbitIcons {} }
        compose.onNodeWithText("Светлая").performClick()
        compose.waitForIdle()
        // Light is ENABLED, and each of the other nine is explicitly DISABLED rather than left at
        // DEFAULT.
        aliases.forEach { assertEquals(it, if (it == "Light") COMPONENT_ENABLED_STATE_ENABLED else COMPONENT_ENABLED_STATE_DISABLED, state(it)) }
    }

    @Test
    fun retiredIconMovesToNightAndOthersStayUntouched() {
        // With every alias still at DEFAULT, the migration changes nothing.
        migrateRetiredNightOrbitIcon(context)
        aliases.forEach { assertEquals(it, COMPONENT_ENABLED_STATE_DEFAULT, state(it)) }
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, "com.bratevel.app.launcher.Amethyst"), COMPONENT_ENABLED_STATE_ENABLED, DONT_KILL_APP,
        )
        migrateRetiredNightOrbitIcon(context)
        // Once Amethyst is enabled, the migration enables Night and disables every other alias,
        // Amethyst included.
        aliases.forEach { assertEquals(it, if (it == "Night") COMPONENT_ENABLED_STATE_ENABLED else COMPONENT_ENABLED_STATE_DISABLED, state(it)) }
    }
}
