package com.bratevel.app.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.bratevel.app.AppPrefs
import com.bratevel.app.RumiApp
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AndroidKeyStoreStandIn
import stubs.host.StandInHosts

/** The data layer as Graph builds it: key links, the API client's rotation and renewal, the sealed stores, site rules, tariffs and return links. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * One key link, used both by the parse test and as the subscription that a native target is
     * staged for.
     */
    private val url = "https://primary.example/sub/AbCdEf0123456789xyz"

    companion object {
        /** Started before Robolectric creates the app, so the app's own graph takes the run's settings. */
        @JvmStatic @BeforeClass fun hosts() { StandInHosts.shared() }
    }

    @Test
    fun subscriptionKeyParsesLinksAndRefusesOthers() {
        val key = SubscriptionKey.Parsed.Key(url)
        assertEquals(key, SubscriptionKey.parse(url))
        assertEquals(key, SubscriptionKey.parse("rumi://key/" + Base64.getUrlEncoder().encodeToString(url.toByteArray())))
        assertEquals(key, SubscriptionKey.parse("happ://add/" + URLEncoder.encode(url, "UTF-8")))
        assertEquals(SubscriptionKey.Parsed.Login("AbCdEf0123456789xyz"), SubscriptionKey.parse("rumi://login?t=AbCdEf0123456789xyz"))
        // Blank input gives EMPTY; a non-ASCII tail or a foreign host gives NOT_RUMI rather than a
        // key.
        assertEquals(SubscriptionKey.Parsed.Invalid(SubscriptionKey.EMPTY), SubscriptionKey.parse("  "))
        assertEquals(SubscriptionKey.Parsed.Invalid(SubscriptionKey.NOT_RUMI), SubscriptionKey.parse(url + "привет"))
        assertEquals(SubscriptionKey.Parsed.Invalid(SubscriptionKey.NOT_RUMI), SubscriptionKey.parse("https://evil.example/sub/AbCdEf0123456789xyz"))
    }

    @Test
    fun apiClientMovesToNextBaseAndRenewsAnExpiredSessionOnce() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val refreshes = mutableListOf<String>()
        val server = MockWebServer()
        // The refresh path answers with tokens "fresh" and "r2"; every other path succeeds only
        // with "Bearer fresh" and answers 401 otherwise.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/api/auth/refresh" -> {
                    refreshes += request.body!!.utf8()
                    MockResponse.Builder().body("""{"access_token":"fresh","refresh_token":"r2","expires_in":3600,"user":{"id":7}}""").build()
                }
                else -> if (request.headers["Authorization"] == "Bearer fresh") {
                    MockResponse.Builder().body("""{"id":7,"email":"a@example.com"}""").build()
                } else MockResponse.Builder().code(401).body("""{"detail":"expired"}""").build()
            }
        }
        server.start()
        val sessions = SessionStore(context, KeystoreBox())
        // Saved as "stale" with refresh token "r1", so the first me() call gets 401.
        sessions.save(AuthResponse("stale", "r1", 3600, UserDto(7)))
        // The first base refuses connections, so every call moves on to the second.
        val api = ApiClient(listOf("http://127.0.0.1:9/api", server.url("/api").toString()), sessions, OkHttpClient(), "test") {}
        // me() gets 401 with "stale", refreshes once sending "r1", and retries with "fresh"; the
        // refresh count shows the renewal happens only once.
        assertEquals("a@example.com", AccountApi(api, sessions).me().email)
        assertEquals(1, refreshes.size)
        assertTrue("r1" in refreshes.single())
        // The renewed session is written back to the store.
        assertEquals("fresh", sessions.get()!!.accessToken)
        server.close()
    }

    @Test
    fun sealedStoresKeepWhatTheySaveAndRefuseTamperedData() {
        AndroidKeyStoreStandIn.install()
        val graph = RumiApp.graph(context)
        // One identity anchor is used by every sealed record below.
        val anchor = graph.sessions.getIdentityAnchor()
        graph.sessions.save(AuthResponse("access", "refresh", 3600, UserDto(7)))
        val attempt = graph.pendingLogin.begin(anchor, null, null, "email")!!
        val checkout = PendingCheckout(UUID.randomUUID().toString(), "p".repeat(20), "v".repeat(43), "s".repeat(43), "https://checkout.example/", 1L, 30, 29900, anchor, 7, null)
        assertTrue(graph.pendingCheckout.save(checkout))
        val tribute = PendingTribute(UUID.randomUUID().toString(), "v", "s", 7, anchor, null, "https://bratevel.com/")
        assertTrue(graph.pendingTribute.save(tribute))
        val target = NativeTarget(1, UUID.randomUUID().toString(), "order-1", 7, 11)
        assertTrue(graph.nativeTargets.stage(target, url, anchor, UUID.randomUUID().toString()))
        val code = PendingEmailCode("a@example.com", true, 1, 2, Long.MAX_VALUE)
        assertTrue(graph.emailCode.save(code))

        // Fresh store instances with new KeystoreBox objects, so each value is read back from
        // shared preferences rather than from the graph's objects.
        fun reread() = listOf(
            SessionStore(context, KeystoreBox()).get()?.accessToken,
            PendingLoginStore(context, KeystoreBox()).reservation()?.attemptId,
            PendingCheckoutStore(context, KeystoreBox()).get(),
            PendingTributeStore(context, KeystoreBox()).get(),
            NativeTargetStore(context, KeystoreBox()).get(7)?.target,
            EmailCodeStore(context, KeystoreBox()).get(),
        )
        assertEquals(listOf("access", attempt.attemptId, checkout, tribute, target, code), reread())
        for (name in listOf("rumi_session", PendingLoginStore.PAYLOAD_PREFERENCES, "rumi_checkout", "rumi_tribute_checkout", NativeTargetStore.PREFERENCES, "rumi_email_code")) {
            val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            val edit = prefs.edit()
            prefs.all.forEach { (key, value) ->
                if (value is String && value.length > 40) edit.putString(key, value.substring(0, 30) + (if (value[30] == 'A') 'B' else 'A') + value.substring(31))
            }
            // commit writes synchronously, so the reread below sees the change.
            edit.commit()
        }
        // Each of the six stores answers the altered data with null instead of throwing.
        assertEquals(List(6) { null }, reread())
    }

    @Test
    fun directSiteRulesNormalizeToggleAndRefuseInvalidSites() {
        val prefs = AppPrefs(context)
        // A URL shrinks to its lower-cased host, and a non-ASCII domain becomes its punycode form.
        prefs.setDirectSites(setOf("https://Example.COM/path", "пример.рф"))
        assertEquals(setOf("example.com", "xn--e1afmkfd.xn--p1ai"), prefs.getDirectSites())
        prefs.setDirectSiteEnabled("example.com", false)
        assertEquals(setOf("example.com"), prefs.getDisabledDirectSites())
        // A disabled site stays in the set but is left out of the exclusions snapshot.
        assertEquals(listOf("xn--e1afmkfd.xn--p1ai"), prefs.exclusionsSnapshot().directSites)
        // An IP literal, and enabling a site that was never added, are refused by throwing.
        assertFalse(runCatching { prefs.setDirectSites(setOf("127.0.0.1")) }.isSuccess)
        assertFalse(runCatching { prefs.setDirectSiteEnabled("never-added.com", true) }.isSuccess)
    }

    @Test
    fun tariffsParseFromTheApiAndFallBackToTheCache() = runBlocking {
        val graph = RumiApp.graph(context)
        // A live load comes from the API, not the cache, and offers only supported day counts.
        val fresh = graph.tariffs.load()!!
        assertFalse(fresh.fromCache)
        assertTrue(fresh.plans.map { it.days }.all { it in TariffsApi.SUPPORTED_DAYS })
        // A second client sharing the "rumi_cache" preferences but pointed at a base that refuses
        // connections falls back to what the first load cached, with the same plans.
        val offline = TariffsApi(graph.http, listOf("http://127.0.0.1:9/api"), context.getSharedPreferences("rumi_cache", Context.MODE_PRIVATE), "test").load()!!
        assertTrue(offline.fromCache)
        assertEquals(fresh.plans, offline.plans)
    }

    @Test
    fun purchaseLinksFollowTheirPlan() {
        val links = RumiApp.graph(context).links
        // 90 days maps to the quarter plan; 60 falls back to the plain website link; the Telegram
        // flag gives the Telegram link whatever the day count.
        assertTrue(links.purchaseFor(false, 90).contains("plan=quarter"))
        assertEquals(links.purchaseWebsite, links.purchaseFor(false, 60))
        assertEquals(links.purchaseTelegram, links.purchaseFor(true, 3))
    }

    @Test
    fun returnLinksAcceptTheirShapeAndRefuseAlteredOnes() {
        val proof = "A".repeat(43)
        val attempt = LoginAttempt(proof, "anchor", null, null, "google", 1, 2, "B".repeat(43), "c")
        // A callback matches only when both attempt_id and state equal the attempt's; a different
        // state is refused.
        assertTrue(LoginReturnLinks.matches(Uri.parse("${LoginReturnLinks.CALLBACK}?attempt_id=$proof&state=${"B".repeat(43)}"), attempt))
        assertFalse(LoginReturnLinks.matches(Uri.parse("${LoginReturnLinks.CALLBACK}?attempt_id=$proof&state=${"C".repeat(43)}"), attempt))
        assertEquals("123456", LoginReturnLinks.emailCode(Uri.parse("rumi://login/code?c=123456")))
        // A fragment carrying a second c makes the code unreadable, so null comes back.
        assertNull(LoginReturnLinks.emailCode(Uri.parse("rumi://login/code?c=123456#c=654321")))

        val token = "t".repeat(16)
        assertEquals(CheckoutLinks.Return(token, token, token), CheckoutLinks.returned(Uri.parse("rumi://checkout?flow_id=$token&state=$token&code=$token")))
        // Only the exact three parameters are accepted; an extra one gives null.
        assertNull(CheckoutLinks.returned(Uri.parse("rumi://checkout?flow_id=$token&state=$token&code=$token&extra=1")))
        assertEquals(90, CheckoutLinks.plan(Uri.parse("rumi://plans?days=90")))

        val pending = PendingTribute(UUID.randomUUID().toString(), "v", "state", 7, "anchor", null, "https://bratevel.com/")
        assertTrue(TributeProof.matches(Uri.parse("rumi://tribute?flow_id=${pending.flowId}&state=state"), pending))
        assertFalse(TributeProof.matches(Uri.parse("rumi://tribute?flow_id=${pending.flowId}&state=other"), pending))
        val created = TributeCreated(pending.flowId, 7, 30, 399, "USD", 3, "https://bratevel.com/android/international/#flow_id=${pending.flowId}&bootstrap=$proof")
        // validate returns the created record when it fits the user 7 and 30 days; changing
        // amountMinor to 1 makes it throw.
        assertEquals(created, TributeProof.validate(created, 7, 30))
        assertFalse(runCatching { TributeProof.validate(created.copy(amountMinor = 1), 7, 30) }.isSuccess)
    }
}
