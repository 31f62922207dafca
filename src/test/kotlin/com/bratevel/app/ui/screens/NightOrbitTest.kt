/*
 * The home page's bridge as NightOrbit gives it to its WebView: each action the page posts reaches
 * its AppViewModel call, and a refresh request and the open server list's pings are answered in the
 * snapshot pushed back to the page.
 * The app runs as RumiApp, with the outside hosts and the Keystore served by the stand-ins.
 */
package com.bratevel.app.ui.screens

import android.os.Looper
import android.webkit.WebView
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.bratevel.app.RumiApp
import com.bratevel.app.trialAccount
import com.bratevel.app.data.Consent
import com.bratevel.app.ui.AppViewModel
import com.bratevel.app.ui.Page
import com.bratevel.app.ui.Sheet
import com.bratevel.app.ui.UiEvent
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.AndroidKeyStoreStandIn
import stubs.host.StandInHosts
import stubs.net.NetworkStandIn

@RunWith(RobolectricTestRunner::class)
class NightOrbitTest {
    @get:Rule val compose = createComposeRule()
    private val app: RumiApp = ApplicationProvider.getApplicationContext()
    private lateinit var model: AppViewModel
    private var webView: WebView? = null
    private val tabs = mutableListOf<String>()
    private var iconPickerOpens = 0
    private val events = mutableListOf<UiEvent>()
    private val state get() = model.state.value

    companion object {
        /** Started before Robolectric creates the app, so the app's own graph takes the run's settings. */
        @JvmStatic @BeforeClass fun hosts() { StandInHosts.shared() }
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        NetworkStandIn.online(app)
        app.graph.prefs.setDataConsent(Consent.VERSION)
        model = AppViewModel(app)
        CoroutineScope(Dispatchers.Unconfined).launch { model.events.collect { events += it } }
        compose.setContent {
            val state by model.state.collectAsState()
            NightOrbit(state, model, onAppIcon = { iconPickerOpens++ }, onTab = { tabs += it }, onWebView = { webView = it })
        }
        compose.waitForIdle()
    }

    // Posts the way the page does: through the object the WebView was given as RumiAndroid.
    private fun post(action: String, value: String = "") {
        val bridge = shadowOf(webView).getJavascriptInterface("RumiAndroid") as OrbitBridge
        bridge.postMessage(JSONObject().put("action", action).put("value", value).toString())
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    @Test
    fun pageActionsReachTheViewModel() {
        post("selectServer", "de")
        assertEquals("de", state.country)
        assertEquals("de", app.graph.prefs.getLocationId())
        post("favorite", "de")
        assertEquals(setOf("de"), state.favoriteCountryIds)
        // russiaMode carries the wanted value: the same value again changes nothing.
        val direct = !state.russianSitesDirect
        post("russiaMode", "$direct")
        post("russiaMode", "$direct")
        assertEquals(direct, app.graph.prefs.getRussianSitesDirect())
        assertEquals(direct, state.russianSitesDirect)
        post("support")
        assertEquals(Page.HELP, state.page)
        post("androidSettings")
        assertEquals(Page.SETTINGS, state.page)
        // Without a key the toggle offers the ways to add one.
        for ((action, sheet) in listOf("toggle" to Sheet.WAYS, "signIn" to Sheet.LOGIN, "devices" to Sheet.DEVICES, "licenses" to Sheet.PRIVACY, "logout" to Sheet.REMOVE)) {
            model.closeSheet()
            post(action)
            assertEquals(action, sheet, state.sheet)
        }
        model.closeSheet()
        post("plans")
        compose.waitUntil(10_000) { state.sheet == Sheet.PLANS }
        post("delete")
        assertEquals(UiEvent.OpenUrl(model.links.accountDeletionWebsite), events.last())
        post("appIcon")
        post("tab", "servers")
        assertEquals(1, iconPickerOpens)
        assertEquals(listOf("servers"), tabs)
    }

    @Test
    fun refreshIsAnsweredInThePushedSnapshot() {
        post("refresh", "r1")
        val reply = pushed().getJSONObject("serverRefreshReply")
        // No key yet, so the refresh fails at once and says so for this request.
        assertEquals("r1", reply.getString("id"))
        assertEquals("error", reply.getString("result"))
    }

    /** With the list open, each location of the key gets a latency measured against the stand-in's servers. */
    @Test
    fun openServerListShowsEachLocationsPing() {
        app.graph.subscriptionUrl = app.graph.trialAccount("orbit-${UUID.randomUUID().toString().take(8)}@example.com")
        model.refreshServers()
        until { state.countries.size > 1 && !state.serversRefreshing }
        post("serverListVisibility", "true")
        val locations = state.countries.map { it.id }.toSet() - "auto"
        until { pings().keys == locations }
        assertTrue(pings().toString(), pings().values.all { it > 0 })
    }

    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue(state.toString(), System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /** The snapshot last pushed to the page. */
    private fun pushed(): JSONObject {
        val pushed = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(pushed, pushed.startsWith("window.rumiOrbit?.update("))
        return JSONObject(pushed.removePrefix("window.rumiOrbit?.update(").removeSuffix(")"))
    }

    private fun pings(): Map<String, Int> = pushed().getJSONObject("serverPings").let { p -> p.keys().asSequence().associateWith(p::getInt) }
}
