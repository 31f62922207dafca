/*
 * The VPN service's jobs through BrateVelService as Robolectric runs it, with the engine stand-in
 * (stubs/engine), the tun stand-in (stubs/tun) and the stand-in hosts (stubs/host) for the
 * subscription server and the trace endpoints, reached through the JVM's proxy and trust-store
 * settings. The application starts lazily, after those settings are in place, so the graph's HTTP
 * clients trust the stand-in's CA.
 */
package com.bratevel.app.vpn

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.VpnService
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bratevel.app.RumiApp
import com.bratevel.app.trialAccount
import com.bratevel.app.data.Consent
import com.bratevel.rumicore.Rumicore
import java.io.File
import java.util.UUID
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowVpnService
import stubs.host.AndroidKeyStoreStandIn
import stubs.host.StandInHosts
import stubs.net.NetworkStandIn
import stubs.tun.TunStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunStandIn::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class BrateVelServiceTest {
    private val hosts = StandInHosts.shared().also { AndroidKeyStoreStandIn.install() }
    private val app: RumiApp = ApplicationProvider.getApplicationContext()
    private val graph = RumiApp.graph(app)
    private var service: ServiceController<BrateVelService>? = null

    /** Signs in by email code and takes the trial, as the app does; the stored subscription is its URL. */
    @Before
    fun setUp() {
        graph.subscriptionUrl = graph.trialAccount("vpn-${UUID.randomUUID()}@example.com")
        graph.prefs.setDataConsent(Consent.VERSION)
        ShadowVpnService.setPrepareResult(null)
        NetworkStandIn.online(app)
        VpnState.INSTANCE.set(VpnStatus())
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    @Test
    fun connectReachesPinnedLocationOnTheEngine() {
        connect("loc:frankfurt")
        val status = awaitPhase(VpnPhase.CONNECTED)
        assertEquals("loc:frankfurt", status.locationId)
        assertEquals("Германия", status.locationTitle)
        // The trace through the tunnel came by the engine's path (127.0.0.2), not the direct one.
        assertEquals("NL", status.exitCountryCode)
        val excl = graph.prefs.exclusionsSnapshot()
        val outbound = (graph.configs.loadCache(graph.subscriptionUrl) as ConfigResult.Ok).configs[1]
        val config = ConfigBuilder.build(outbound, emptyMap(), directSites = excl.directSites, russianDirect = excl.russianSitesDirect)
        assertEquals(config.json, File(app.filesDir, "geo/running-config.json").readText())
        assertTrue(Rumicore.isRunning())
        assertTrue(Rumicore.trafficTotals().split(',').all { it.toLong() > 0 })
    }

    @Test
    fun notificationDisconnectTearsDownToIdle() {
        connect(null)
        awaitPhase(VpnPhase.CONNECTED)
        val proxyPort = "${hosts.port}"
        val action = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(17).actions.single()
        assertEquals("Disconnect", action.title)
        service!!.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        awaitPhase(VpnPhase.IDLE)
        assertFalse(Rumicore.isRunning())
        assertEquals(proxyPort, System.getProperty("https.proxyPort"))
    }

    @Test
    fun alwaysOnStartConnectsToSavedLocation() {
        graph.prefs.setLocationId("loc:helsinki")
        start(Intent(VpnService.SERVICE_INTERFACE))
        val status = awaitPhase(VpnPhase.CONNECTED)
        assertEquals("loc:helsinki", status.locationId)
        assertEquals("Финляндия", status.locationTitle)
    }

    /** An installed app is left out of the tun; a package that is no longer installed is skipped. */
    @Test
    fun excludedAppsStayOutOfTheTunnel() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.bank"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.bank" }
        })
        graph.prefs.setExcludedApps(setOf("org.example.bank", "org.example.removed"))
        connect(null)
        awaitPhase(VpnPhase.CONNECTED)
        assertEquals(setOf("org.example.bank"), TunStandIn.excludedApps)
    }

    @Test
    fun connectWithoutConsentEndsInNoConsent() {
        graph.prefs.setDataConsent(0)
        connect(null)
        assertEquals("E_NO_CONSENT", awaitPhase(VpnPhase.ERROR).errorCode)
        assertFalse(Rumicore.isRunning())
    }

    @Test
    fun connectWhenNotPreparedIsDenied() {
        ShadowVpnService.setPrepareResult(Intent())
        connect(null)
        assertEquals("E_PERMISSION", awaitPhase(VpnPhase.DENIED).errorCode)
    }

    /** Two other devices fill the trial's limit, so the subscription answers this one with a stub. */
    @Test
    fun stubSubscriptionEndsInItsStubCode() {
        for (hwid in listOf("vela-other-1", "vela-other-2")) {
            graph.http.newCall(Request.Builder().url(graph.subscriptionUrl + "/json").header("x-hwid", hwid).build()).execute().close()
        }
        connect(null)
        assertEquals("E_STUB_DEVICE_LIMIT", awaitPhase(VpnPhase.ERROR).errorCode)
        assertFalse(Rumicore.isRunning())
    }

    private fun connect(location: String?) = start(
        Intent(app, BrateVelService::class.java).setAction(BrateVelService.ACTION_CONNECT)
            .putExtra(BrateVelService.EXTRA_LOCATION, location)
    )

    private fun start(intent: Intent) {
        service = Robolectric.buildService(BrateVelService::class.java, intent).create().startCommand(0, 1)
    }

    private fun awaitPhase(phase: VpnPhase): VpnStatus {
        val end = System.currentTimeMillis() + 20_000
        while (VpnState.INSTANCE.current.phase != phase && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return VpnState.INSTANCE.current.also { assertEquals(it.toString(), phase, it.phase) }
    }
}
