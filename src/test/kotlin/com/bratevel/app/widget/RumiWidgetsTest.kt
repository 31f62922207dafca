/*
 * Both home-screen widgets through their providers as Robolectric's AppWidgetManager hosts them:
 * what they draw for the VPN's states and for missing setup, and what their buttons' broadcasts
 * do to BrateVelService.
 */
package com.bratevel.app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.bratevel.app.R
import com.bratevel.app.RumiApp
import com.bratevel.app.data.Consent
import com.bratevel.app.vpn.BrateVelService
import com.bratevel.app.vpn.VpnPhase
import com.bratevel.app.vpn.VpnState
import com.bratevel.app.vpn.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.host.AndroidKeyStoreStandIn

/**
 * Shadow of the manager: createWidget makes a widget id for a provider and layout, and getViewFor
 * returns the views last drawn for that id.
 */
@RunWith(RobolectricTestRunner::class)
class RumiWidgetsTest {
    private val app: RumiApp = ApplicationProvider.getApplicationContext()
    private val graph = RumiApp.graph(app)
    private val manager = AppWidgetManager.getInstance(app)
    private val widgets = shadowOf(manager)

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        graph.prefs.setDataConsent(Consent.VERSION)
        graph.subscriptionUrl = SUBSCRIPTION
        graph.prefs.setLocationId("loc:frankfurt")
        // A null prepare result counts as VPN permission already granted;
        // connectWithoutVpnPermissionOpensTheApp sets an Intent to make it missing.
        ShadowVpnService.setPrepareResult(null)
        // VpnState.INSTANCE is shared across tests, so each test starts from a default status with
        // the service not running.
        VpnState.INSTANCE.set(VpnStatus())
        VpnState.INSTANCE.setServiceRunning(false)
    }

    @Test
    fun drawsIdleConnectingConnectedAndMissingSetup() {
        val compact = widgets.createWidget(RumiCompactWidget::class.java, R.layout.rumi_widget_compact)
        val wide = widgets.createWidget(RumiWideWidget::class.java, R.layout.rumi_widget_wide)
        // Idles the main looper so posted redraws run, then checks both widgets' status, location
        // and button texts, in that order.
        fun shows(vararg texts: String) = listOf(compact, wide).forEach { id ->
            shadowOf(Looper.getMainLooper()).idle()
            val view = widgets.getViewFor(id)
            assertEquals(texts.toList(), listOf(R.id.rumi_widget_status, R.id.rumi_widget_location, R.id.rumi_widget_button)
                .map { view.findViewById<TextView>(it).text.toString() })
        }
        // Until a connected status carries a location title, the location line reads Location from
        // settings.
        shows("VPN off", "Location from settings", "Connect")
        VpnState.INSTANCE.setServiceRunning(true)
        VpnState.INSTANCE.update { it.copy(phase = VpnPhase.CONNECTING) }
        shows("Connecting\u2026", "Location from settings", "Disconnect")
        // A location title of Германия is expected to show as Germany.
        VpnState.INSTANCE.update { it.copy(phase = VpnPhase.CONNECTED, locationTitle = "Германия") }
        shows("VPN on", "Germany", "Disconnect")

        VpnState.INSTANCE.set(VpnStatus())
        VpnState.INSTANCE.setServiceRunning(false)
        // The wide widget is redrawn through onUpdate by hand after the URL is cleared; a missing
        // URL alone gives the setup prompt.
        graph.subscriptionUrl = null
        RumiWideWidget().onUpdate(app, manager, intArrayOf(wide))
        shows("Finish setup in RUMI", "Location from settings", "Open RUMI")
        graph.subscriptionUrl = SUBSCRIPTION
        // With the URL back, consent 0 alone also gives the setup prompt.
        graph.prefs.setDataConsent(0)
        RumiCompactWidget().onUpdate(app, manager, intArrayOf(compact))
        shows("Finish setup in RUMI", "Location from settings", "Open RUMI")
    }

    @Test
    fun connectStartsTheServiceWithTheSavedLocation() {
        // setUp leaves the service stopped and the phase idle, so this tap is a connect.
        RumiCompactWidget().onReceive(app, click(widgets.createWidget(RumiCompactWidget::class.java, R.layout.rumi_widget_compact)))
        // nextStartedService takes the oldest start not yet read, or null when none is left.
        val started = shadowOf(app).nextStartedService
        assertEquals(BrateVelService.ACTION_CONNECT, started.action)
        assertEquals("loc:frankfurt", started.getStringExtra(BrateVelService.EXTRA_LOCATION))
    }

    /** The same broadcast delivered again carries a claim its render already gave away. */
    @Test
    fun disconnectStopsTheServiceAndARepeatIsRefused() {
        val service = Robolectric.buildService(BrateVelService::class.java).create()
        // A connected phase makes the wide widget's button a disconnect.
        VpnState.INSTANCE.update { it.copy(phase = VpnPhase.CONNECTED) }
        val broadcast = click(widgets.createWidget(RumiWideWidget::class.java, R.layout.rumi_widget_wide))
        RumiWideWidget().onReceive(app, broadcast)
        assertEquals(BrateVelService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
        RumiWideWidget().onReceive(app, broadcast)
        assertNull(shadowOf(app).nextStartedService)
        service.destroy()
    }

    @Test
    fun connectWithoutVpnPermissionOpensTheApp() {
        val id = widgets.createWidget(RumiCompactWidget::class.java, R.layout.rumi_widget_compact)
        val broadcast = click(id)
        // Permission is withdrawn after the tap, so the button was drawn and sent as a connect,
        // and only its delivery finds permission missing.
        ShadowVpnService.setPrepareResult(Intent())
        RumiCompactWidget().onReceive(app, broadcast)
        // No service start here; instead the app's main activity opens with the widget OPEN
        // action, and the status line reports the missing permission.
        assertNull(shadowOf(app).nextStartedService)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("com.bratevel.app.MainActivity", opened.component?.className)
        assertEquals("com.bratevel.app.widget.OPEN", opened.action)
        assertEquals("VPN permission needed", widgets.getViewFor(id).findViewById<TextView>(R.id.rumi_widget_status).text)
    }

    /** Taps the widget's button and returns a copy of the broadcast it sends, for the test to deliver. */
    private fun click(id: Int): Intent {
        // Lets pending redraws finish so the click hits the current button.
        shadowOf(Looper.getMainLooper()).idle()
        widgets.getViewFor(id).findViewById<View>(R.id.rumi_widget_button).performClick()
        // The last broadcast is the one this click sent; a copy lets a test deliver it more than
        // once.
        return Intent(shadowOf(app).broadcastIntents.last())
    }

    private companion object {
        const val SUBSCRIPTION = "https://primary.example/sub/widget0123456789ab"
    }
}
