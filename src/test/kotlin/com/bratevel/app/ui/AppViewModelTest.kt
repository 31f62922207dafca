/*
 * The view model's jobs as the app joins them: each test drives AppViewModel on the Graph that
 * RumiApp builds, whose HTTP client reaches the shared stand-in hosts (stubs/host) through the
 * run's proxy and trust-store settings, with the Keystore stand-in sealing the stores.
 */
package com.bratevel.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.bratevel.app.Graph
import com.bratevel.app.R
import com.bratevel.app.RumiApp
import com.bratevel.app.trialAccount
import com.bratevel.app.data.Access
import com.bratevel.app.data.Consent
import com.bratevel.app.data.DeviceIdentity
import com.bratevel.app.data.SubscriptionKey
import com.bratevel.app.vpn.BrateVelService
import com.bratevel.app.vpn.VpnState
import com.bratevel.app.vpn.VpnStatus
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.host.AndroidKeyStoreStandIn
import stubs.host.StandInHosts
import stubs.net.NetworkStandIn

/**
 * Each test builds one AppViewModel through model(), drives it with calls and deep links, then
 * polls with until() until the asynchronous work shows up in state, prefs or the graph. tearDown
 * clears the ViewModelStore, so the next test gets a fresh model.
 */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /**
     * Robolectric gives each test a RumiApp whose graph is shared by the model and the assertions,
     * so prefs the model writes are read straight back here.
     */
    private val app: RumiApp = ApplicationProvider.getApplicationContext()
    private val graph: Graph get() = app.graph
    /**
     * The shared hosts' account service: tests read emailed login codes and checkout handoff codes
     * from it, and mark flows as paid.
     */
    private val cabinet get() = StandInHosts.shared().cabinet
    /**
     * Owns the test's view model: clearing it clears the model and cancels viewModelScope, which
     * also stops the event collector started in model().
     */
    private val store = ViewModelStore()
    /**
     * Every UiEvent the model emits, in order; tests search it for RequestVpnPermission and
     * OpenUrl.
     */
    private val events = mutableListOf<UiEvent>()
    private lateinit var vm: AppViewModel
    /**
     * Read afresh on each access, so checks inside until() see updates made between polls.
     */
    private val state get() = vm.state.value

    companion object {
        /** Started before Robolectric creates the app, so the app's own graph takes the run's settings. */
        @JvmStatic @BeforeClass fun hosts() { StandInHosts.shared() }
    }

    /**
     * VpnState.INSTANCE is a single shared instance, so it is reset to a default status with the
     * service not running; otherwise a previous test's status would carry over.
     */
    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        NetworkStandIn.online(app)
        VpnState.INSTANCE.set(VpnStatus())
        VpnState.INSTANCE.setServiceRunning(false)
    }

    @After
    fun tearDown() {
        store.clear()
        // The prepare result is held statically by Robolectric, so the permission intent set by
        // one test would otherwise answer the next test's prepare call.
        ShadowVpnService.setPrepareResult(null)
    }

    @Test
    fun consentIsAcceptedAndWithdrawn() {
        // Consent is left unstored, so the new model opens the consent sheet first.
        model(consented = false)
        assertEquals(Sheet.CONSENT, state.sheet)
        vm.acceptConsent()
        assertEquals(Consent.VERSION, graph.prefs.getDataConsent())
        assertTrue(state.consented)
        assertNull(state.sheet)
        vm.withdrawConsent()
        // The stored consent is the accepted version number, and withdrawing it writes 0.
        assertEquals(0, graph.prefs.getDataConsent())
        assertFalse(state.consented)
        // Without consent the toggle asks for it again instead of connecting.
        vm.onLaunch()
        assertEquals(Sheet.CONSENT, state.sheet)
    }

    @Test
    fun keyIsImportedFromALinkAndAnEmptyFieldIsRefused() {
        val url = subscribedAccount(email())
        model()
        // A field of two spaces is refused as SubscriptionKey.EMPTY, so blank input counts as
        // empty and not as a key.
        vm.setManual("  ")
        vm.importManual()
        assertEquals(SubscriptionKey.EMPTY, state.importError)
        vm.setManual(url)
        vm.importManual()
        // Both conditions are needed: the graph holding the URL and the import state back at Idle.
        until("the key is imported") { graph.subscriptionUrl == url && state.importState == ImportState.Idle }
        assertNull(state.importError)
        assertEquals(SubscriptionKey.preview(url), state.keyPreview)
        assertEquals(Access.ACTIVE, state.access)
        // containsAll rather than equality, so extra locations in the served key do not fail the
        // test; "auto" is the automatic choice.
        assertTrue(state.countries.map { it.id }.containsAll(listOf("auto", "loc:amsterdam", "loc:frankfurt", "loc:helsinki")))
    }

    @Test
    fun connectAsksForVpnPermissionUntilPreparedThenStartsTheService() {
        // A key set straight on the graph makes onLaunch take the connect path without an import.
        graph.subscriptionUrl = "https://primary.example/sub/key0123456789abcdef"
        model()
        // A non-null prepare result means the system must still ask the user, so the model emits
        // RequestVpnPermission and starts nothing.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        vm.onLaunch()
        idle()
        assertTrue(events.any { it is UiEvent.RequestVpnPermission })
        // nextStartedService pops Robolectric's queue of started services; null proves the first
        // launch started none.
        assertNull(shadowOf(app).nextStartedService)

        ShadowVpnService.setPrepareResult(null)
        // The location is set in prefs, not through switchCountry, so the extra shows the service
        // intent takes its location from prefs.
        graph.prefs.setLocationId("loc:frankfurt")
        vm.onLaunch()
        idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(BrateVelService.ACTION_CONNECT, started.action)
        assertEquals("loc:frankfurt", started.getStringExtra(BrateVelService.EXTRA_LOCATION))
    }

    @Test
    fun countrySwitchAndFavouritesAreKeptInPrefs() {
        model()
        vm.switchCountry("loc:frankfurt")
        vm.toggleFavoriteCountry("loc:frankfurt")
        vm.toggleFavoriteCountry("loc:helsinki")
        // Frankfurt is toggled twice, on and then off, leaving only Helsinki. Switching to a
        // country does not make it a favourite.
        vm.toggleFavoriteCountry("loc:frankfurt")
        assertEquals("loc:frankfurt", graph.prefs.getLocationId())
        assertEquals(setOf("loc:helsinki"), graph.prefs.getFavoriteCountryIds())
        assertEquals("loc:frankfurt", state.country)
        assertEquals(setOf("loc:helsinki"), state.favoriteCountryIds)
    }

    @Test
    fun russianSitesToggleIsKept() {
        model()
        // The suggestion is answered first; each toggle then flips the stored flag, from false to
        // true and back.
        vm.chooseRussianSitesSuggestion(false)
        vm.toggleRussianSitesDirect()
        assertTrue(graph.prefs.getRussianSitesDirect())
        assertTrue(state.russianSitesDirect)
        vm.toggleRussianSitesDirect()
        assertFalse(graph.prefs.getRussianSitesDirect())
        assertFalse(state.russianSitesDirect)
    }

    @Test
    fun directSiteIsAddedAndAnInvalidOneRefused() {
        model()
        // Scheme, path and upper case are dropped, leaving the host example.com, and the field is
        // cleared after a successful add.
        vm.setSiteInput("https://Example.COM/some/page")
        vm.addDirectSite()
        assertTrue("example.com" in graph.prefs.getEnabledDirectSites())
        assertTrue("example.com" in state.directSites)
        assertEquals("", state.siteInput)
        // A name without a dot is refused with the full-domain message. It is checked against
        // getDirectSites, not only the enabled list, so it is not stored at all.
        vm.setSiteInput("localhost")
        vm.addDirectSite()
        assertEquals("Введите полный домен сайта", state.siteError)
        assertFalse("localhost" in graph.prefs.getDirectSites())
    }

    @Test
    fun appIsExcluded() {
        model()
        vm.toggleExcludedApp("org.example.bank")
        assertEquals(setOf("org.example.bank"), graph.prefs.getExcludedApps())
        assertEquals(setOf("org.example.bank"), state.excluded)
    }

    @Test
    fun emailCodeSignsInAndImportsTheAccountSubscription() {
        val email = email()
        // subscribedAccount clears its session, so the model starts signed out and must sign in
        // itself.
        val url = subscribedAccount(email)
        model()
        signIn(email)
        // Waiting on keyPreview as well as the URL makes sure the model's state, not just the
        // graph, took the imported key.
        until("the account's key is imported") { graph.subscriptionUrl == url && state.keyPreview.isNotEmpty() }
        assertEquals(email, graph.sessions.get()?.email)
        assertTrue(state.accountSignedIn)
        assertTrue(vm.hasBoundAccount())
        // TRIAL, because the account holds only the trial made by subscribedAccount.
        assertEquals(Access.TRIAL, state.access)
    }

    @Test
    fun newAddressAcceptsRegistrationDocumentsBeforeItsCodeIsSent() {
        val email = email()
        model()
        vm.setLoginEmail(email)
        // A first send for an unknown address asks for the registration documents instead of
        // sending a code; the second send, with both documents accepted, sends it.
        vm.sendEmailCode()
        until("the documents are asked for") { state.emailRegistrationRequired }
        assertEquals(listOf("offer", "privacy"), state.registrationDocuments)
        assertFalse(state.emailCodeSent)
        vm.setRegistrationDocumentAccepted("offer", true)
        vm.setRegistrationDocumentAccepted("privacy", true)
        vm.sendEmailCode()
        until("the code is sent") { state.emailCodeSent }
        // codeFor gives the code the account host issued for this address; !! fails the test if
        // none was issued.
        vm.setLoginCode(cabinet.codeFor(email)!!)
        vm.verifyEmailCode()
        until("the session is saved") { state.accountSignedIn && !state.emailLoginInProgress }
        assertEquals(email, graph.sessions.get()?.email)
    }

    @Test
    fun devicesAreListedAndOneRemoved() {
        val email = email()
        subscribedAccount(email)
        model()
        signIn(email)
        until("the key is imported") { vm.hasBoundAccount() }
        vm.open(Sheet.DEVICES)
        until("the devices are listed") { state.devices.isNotEmpty() && !state.devicesLoading }
        // single(): exactly one device is bound, this app's own, identified by the hwid
        // DeviceIdentity derives from the app.
        val device = state.devices.single()
        assertEquals(DeviceIdentity.INSTANCE.hwid(app), device.hwid)
        // Removal takes two steps: selecting sets pendingDeviceRemoval, and confirming sends it.
        // Afterwards the count is 0 and the selection is cleared.
        vm.selectDeviceForRemoval(device)
        vm.confirmDeviceRemoval()
        until("the device is removed") { state.devices.isEmpty() && !state.deviceRemoving }
        assertEquals(0, state.devicesCount)
        assertNull(state.pendingDeviceRemoval)
    }

    @Test
    fun plansAreBuiltFromTheTariffs() {
        model()
        vm.open(Sheet.PLANS)
        // Plans are listed before their prices arrive, so the wait is for any non-null price.
        until("the prices are loaded") { state.plans.any { it.priceKopeks != null } }
        assertEquals(Sheet.PLANS, state.sheet)
        val month = state.plans.single { it.days == 30 }
        // Prices are in kopeks: 29900 kopeks is 299 roubles, shown per month as the subtitle.
        assertEquals(29900L, month.priceKopeks)
        assertEquals("1 месяц", month.label)
        assertEquals("299 ₽/мес", month.subtitle)
        // The 3-day plan gets no price from the tariffs and stays null.
        assertNull(state.plans.single { it.days == 3 }.priceKopeks)
    }

    @Test
    fun checkoutIsCreatedAndItsPageOpened() {
        val email = email()
        subscribedAccount(email)
        model()
        signIn(email)
        until("signed in") { state.accountSignedIn }
        vm.purchase(state.plans.single { it.days == 90 })
        until("the checkout page opens") { events.any { it is UiEvent.OpenUrl } }
        val page = (events.last { it is UiEvent.OpenUrl } as UiEvent.OpenUrl).url
        // The pending checkout (flow id, state and period) is stored in the graph, and the page
        // URL's fragment starts with that flow id followed by a bootstrap value.
        val pending = graph.pendingCheckout.get()!!
        assertTrue(page.startsWith("https://checkout.example/android/checkout/#flow_id=${pending.flowId}&bootstrap="))
        assertEquals(90, pending.periodDays)
        assertTrue(state.checkoutResumable)
        assertFalse(state.checkoutBusy)
    }

    @Test
    fun paidCheckoutReturnMakesThePaidSubscriptionTheKey() {
        val (url, trialEnd) = signedInOnTrialKey()
        vm.purchase(state.plans.single { it.days == 90 })
        until("the checkout page opens") { events.any { it is UiEvent.OpenUrl } }
        val pending = graph.pendingCheckout.get()!!
        // Once the host marks the flow paid, the return link carries flow_id, state and the
        // handoff code for the stored pending checkout.
        cabinet.markPaid(pending.flowId)
        vm.onDeepLink(Uri.parse("rumi://checkout?flow_id=${pending.flowId}&state=${pending.state}&code=${cabinet.handoffFor(pending.flowId)}"))
        until("the paid key is committed") { graph.pendingCheckout.get() == null && !state.checkoutBusy }
        // The paid period is added to the trial's end. For a trial ending at T, 90 days gives T +
        // 7,776,000,000 ms.
        assertPaidKey(url, trialEnd + TimeUnit.DAYS.toMillis(90))
        assertNull(state.checkoutMessage)
        assertFalse(state.checkoutResumable)
    }

    @Test
    fun paidTributeReturnMakesThePaidSubscriptionTheKey() {
        val (url, trialEnd) = signedInOnTrialKey()
        vm.purchaseTribute(state.plans.single { it.days == 30 })
        until("the Tribute page opens") { events.any { it is UiEvent.OpenUrl } }
        val pending = graph.pendingTribute.get()!!
        cabinet.markPaid(pending.flowId)
        // Unlike the checkout return, this link carries no code, only the flow id and state of the
        // pending record.
        vm.onDeepLink(Uri.parse("rumi://tribute?flow_id=${pending.flowId}&state=${pending.state}"))
        until("the paid key is committed") { graph.pendingTribute.get() == null && !state.tributeBusy }
        // 30 days adds 2,592,000,000 ms to the trial's end.
        assertPaidKey(url, trialEnd + TimeUnit.DAYS.toMillis(30))
        assertNull(state.tributeMessage)
    }

    @Test
    fun eachDeepLinkGoesToItsFlow() {
        val url = subscribedAccount(email())
        model()
        vm.onDeepLink(Uri.parse("rumi://plans?days=90"))
        until("the plans open") { state.sheet == Sheet.PLANS }
        // state.plan is an index into plans, and days=90 selects the plan whose days is 90.
        assertEquals(90, state.plans[state.plan].days)

        vm.onDeepLink(Uri.parse("rumi://login/code?c=123456"))
        // A code link arriving when this model sent no code is refused at once with a stale-link
        // toast.
        assertEquals(app.getString(R.string.email_code_link_stale), state.toast)

        vm.onDeepLink(Uri.parse("rumi-android-login://google?state=${"s".repeat(43)}&code=abc"))
        until("the Google return is refused") { state.loginError != null }
        assertEquals(app.getString(R.string.login_restart_fresh), state.loginError)

        vm.onDeepLink(Uri.parse("https://login.example/tglogin?state=${"s".repeat(43)}&code=abc"))
        // The wait is for loginError to change away from the previous message, because both login
        // returns report in the same field.
        until("the Telegram return is refused") { state.loginError != app.getString(R.string.login_restart_fresh) }
        assertEquals("Начните вход через Telegram в приложении", state.loginError)

        // No checkout is pending, so the return is refused synchronously with the not-found
        // message.
        vm.onDeepLink(Uri.parse("rumi://checkout?flow_id=${"f".repeat(16)}&state=${"s".repeat(43)}&code=${"c".repeat(16)}"))
        assertEquals("Оформление не найдено. Откройте тарифы ещё раз", state.checkoutMessage)

        vm.onDeepLink(Uri.parse("rumi://tribute?flow_id=${UUID.randomUUID()}&state=${"s".repeat(43)}"))
        // A random flow id that matches no pending record gives the check-failed message.
        assertEquals("Unable to check this purchase Please try again", state.tributeMessage)

        // A login token confirmed on another device signs this one in.
        val token = runBlocking { graph.account.requestTelegramToken() }.token
        vm.onDeepLink(Uri.parse("rumi://login?t=$token"))
        until("signed in by the token") { state.accountSignedIn }

        // Subscription keys in each of their link forms start an import of the same key.
        val wrapped = Base64.encodeToString(url.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        for (link in listOf(url, "rumi://key/$wrapped", "happ://add/" + URLEncoder.encode(url, "UTF-8"))) {
            // Each link's import is cancelled before the next starts, so every link gets its own
            // Checking state. The link is the assertion message, naming the form that failed.
            vm.cancelImport()
            vm.onDeepLink(Uri.parse(link))
            assertEquals(link, url, vm.candidate)
            assertEquals(ImportState.Checking(SubscriptionKey.preview(url)), state.importState)
        }
        // Only the import started by the last link is left to finish.
        until("the key is imported") { graph.subscriptionUrl == url }
    }

    /**
     * Consent is written before the model exists, so the model sees it when created. The provider
     * returns the same instance if called twice with the same store, and the collector lives in
     * viewModelScope.
     */
    private fun model(consented: Boolean = true): AppViewModel {
        if (consented) graph.prefs.setDataConsent(Consent.VERSION)
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
        vm.viewModelScope.launch { vm.events.collect { events += it } }
        return vm
    }

    /** The account's paid subscription, ending at [end], is the app's key, bound to its native target. */
    private fun assertPaidKey(url: String, end: Long) {
        assertEquals(url, graph.subscriptionUrl)
        assertEquals(Access.ACTIVE, state.access)
        assertEquals(end, state.expiresAt)
        assertTrue(vm.hasBoundAccount())
        assertTrue(graph.nativeTargets.hasActiveBinding())
    }

    /**
     * An 8-character random suffix gives each test a new address, so tests never collide on the
     * shared hosts.
     */
    private fun email() = "vm-${UUID.randomUUID().toString().take(8)}@example.com"

    /** A cabinet account holding a trial, made through the app's own API client; the session is dropped after. */
    private fun subscribedAccount(email: String): String = graph.trialAccount(email).also { graph.sessions.clear() }

    /** Signs the model in to a new account whose trial key is imported; returns the key and the trial's end. */
    private fun signedInOnTrialKey(): Pair<String, Long> {
        val email = email()
        val url = subscribedAccount(email)
        model()
        signIn(email)
        until("the trial key is imported") { vm.hasBoundAccount() && state.access == Access.TRIAL }
        // !! fails the test if the trial has no end date.
        return url to state.expiresAt!!
    }

    /**
     * Does not wait for verification; each caller waits for the outcome it needs.
     */
    private fun signIn(email: String) {
        vm.setLoginEmail(email)
        vm.sendEmailCode()
        until("the code is sent") { state.emailCodeSent }
        vm.setLoginCode(cabinet.codeFor(email)!!)
        vm.verifyEmailCode()
    }

    /**
     * Runs the main looper's queued tasks, so posted state updates and events are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms for up to 20 s, idling the main looper before each check because the
     * model's results arrive through it. On timeout the failure message includes the current
     * state.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (check()) return
            // The deadline is checked after the condition, so a condition met on the last poll
            // still passes.
            if (System.currentTimeMillis() > end) fail("timed out waiting until $what: $state")
            Thread.sleep(20)
        }
    }
}
