package com.bratevel.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bratevel.app.data.ApiException
import com.bratevel.app.data.DeviceIdentity
import com.bratevel.app.data.KeyInfoApi
import com.bratevel.app.vpn.ConfigResult
import com.bratevel.app.vpn.Prober
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AndroidKeyStoreStandIn
import stubs.host.StandInHosts

/** The app's own clients, as Graph builds them, reach the stand-ins through the run's proxy and trust-store settings. */
@RunWith(RobolectricTestRunner::class)
class StandInHostsTest {
    companion object {
        /** Started before Robolectric creates the app, so the app's own graph takes the run's settings. */
        @JvmStatic @BeforeClass fun hosts() { StandInHosts.shared() }
    }

    @Test
    fun signsInReadsTheSubscriptionAndManagesDevicesThroughTheStandIns() = runBlocking {
        val host = StandInHosts.shared()
        // Installed before saveSession below, which seals the session with the Keystore.
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val graph = RumiApp.graph(context)
        val email = "tester@example.com"

        // The first request names no documents and fails with 428; only the retry that names
        // "offer" and "privacy" sends a code.
        val needsDocuments = runCatching { graph.account.requestEmailCode(email) }.exceptionOrNull() as ApiException
        assertEquals(428, needsDocuments.status)
        graph.account.requestEmailCode(email, listOf("offer", "privacy"))
        // A wrong code fails with 400 and leaves no session; the saved one comes from the code the
        // cabinet reports for this email.
        val wrong = runCatching { graph.account.verifyEmailCode(email, "000000") }.exceptionOrNull() as ApiException
        assertEquals(400, wrong.status)
        graph.account.saveSession(graph.account.verifyEmailCode(email, host.cabinet.codeFor(email)!!))
        assertEquals(email, graph.account.me().email)

        graph.account.activateTrial()
        val url = graph.account.subscription().subscription!!.subscriptionUrl!!
        val configs = graph.configs.fetch(url) as ConfigResult.Ok
        // Takes the protocol of each config's first outbound, in order, so the check covers both
        // the count and the order of the three configs.
        assertEquals(listOf("vless", "trojan", "vless"), configs.configs.map { it["outbounds"]!!.jsonArray[0].jsonObject["protocol"]!!.jsonPrimitive.content })
        assertTrue((graph.keyInfo.info(url) as KeyInfoApi.Result.Ok).found)

        // The only registered device is this one, by its hwid; after removing it the list is
        // empty.
        val hwid = DeviceIdentity.INSTANCE.hwid(context)
        assertEquals(listOf(hwid), graph.account.devices().devices.map { it.hwid })
        graph.account.removeDevice(hwid)
        assertTrue(graph.account.devices().devices.isEmpty())

        assertEquals("127.0.0.1", Prober.trace()!!.ip)
        val literal = Prober.client().newCall(Request.Builder().url("https://1.1.1.1/cdn-cgi/trace").build()).execute()
        assertEquals("127.0.0.1", Prober.parse(literal.body.string(), 0)!!.ip)
    }
}
