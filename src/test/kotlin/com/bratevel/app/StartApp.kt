/*
 * The README's start command (`mvn -q -B test -Dtest=StartApp`), not one of the tests (its name matches
 * none of Surefire's test patterns, so only -Dtest selects it): starts the
 * app under Robolectric as a launcher would, on a device that is online (stubs/net). The stand-ins (stubs/host)
 * are started before RumiApp is created, so its Graph reaches them through the run's settings; then the launcher entry of the package is
 * resolved through the PackageManager and started. -Dstart.link=<uri> starts it with a link instead
 * (ACTION_VIEW, as a browser hands it over), -Dstart.action=com.bratevel.app.widget.OPEN_LOCATIONS with
 * the widget's action. Writes 1-start.png/.txt at once (the intro on a plain cold start) and
 * 2-home.png/.txt once the intro is over, to -Dstart.out (default target/start).
 */
package com.bratevel.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.host.AndroidKeyStoreStandIn
import stubs.host.StandInHosts
import stubs.net.NetworkStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @JvmStatic @BeforeClass fun hosts() {
            StandInHosts.shared()
            AndroidKeyStoreStandIn.install()
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val out = File(System.getProperty("start.out") ?: "target/start").apply { mkdirs() }

    @Test
    fun start() {
        val app: RumiApp = ApplicationProvider.getApplicationContext()
        NetworkStandIn.online(app)
        val link = System.getProperty("start.link")
        val action = System.getProperty("start.action")
        val intent = when {
            link != null -> Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
            action != null -> Intent(action).setClassName(app, MainActivity::class.java.name)
            else -> app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        println("start: $intent")
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.mainClock.advanceTimeBy(300)
            val intro = compose.onAllNodes(hasContentDescription("RUMI VPN")).fetchSemanticsNodes().isNotEmpty()
            write("1-start")
            compose.mainClock.autoAdvance = true
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("RUMI VPN")).fetchSemanticsNodes().isEmpty() }
            compose.waitForIdle()
            write("2-home")
            if (link == null && action == null) assertTrue("the intro shows on a cold start", intro)
        }
    }

    /** The screen as a PNG and the texts of its semantics tree, one a line. */
    private fun write(name: String) {
        val roots = compose.onAllNodes(isRoot())
        roots[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, File(out, "$name.png").outputStream())
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { lines += it }
            node.config.getOrNull(SemanticsProperties.Text)?.let { texts -> lines += texts.map { it.text } }
            node.children.forEach(::walk)
        }
        roots.fetchSemanticsNodes(atLeastOneRootRequired = true).forEach(::walk)
        File(out, "$name.txt").writeText(lines.joinToString("\n", postfix = "\n"))
        println("start: wrote ${File(out, "$name.png")} and $name.txt")
    }
}
