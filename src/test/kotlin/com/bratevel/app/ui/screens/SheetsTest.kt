/*
 * The sheets as the app opens them: each is opened with model.open, drawn by SheetHost over an
 * empty page and driven by taps and typing, with the real AppViewModel on RumiApp's graph. The
 * cabinet, subscription and sign-in hosts are the stand-ins (stubs/host), the Keystore its
 * stand-in; texts are checked in Russian.
 */
package com.bratevel.app.ui.screens

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import com.bratevel.app.Graph
import com.bratevel.app.RumiApp
import com.bratevel.app.trialAccount
import com.bratevel.app.data.Consent
import com.bratevel.app.data.DeviceIdentity
import com.bratevel.app.data.SubscriptionKey
import com.bratevel.app.ui.AppViewModel
import com.bratevel.app.ui.Sheet
import com.bratevel.app.ui.UiEvent
import com.bratevel.app.ui.theme.RumiTheme
import com.bratevel.app.vpn.VpnState
import com.bratevel.app.vpn.VpnStatus
import java.util.UUID
import kotlinx.coroutines.launch
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.host.AndroidKeyStoreStandIn
import stubs.host.StandInHosts
import stubs.net.NetworkStandIn

/**
 * Runs on Robolectric with the "ru" qualifier; each test draws only SheetHost and opens sheets
 * through the model.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class SheetsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Taken from the compose rule's activity, so it is the application that activity runs in.
     */
    private val app: RumiApp get() = compose.activity.application as RumiApp
    private val graph: Graph get() = app.graph
    /**
     * The shared hosts' cabinet, read on each access; tests get emailed codes from it and change
     * its Telegram settings.
     */
    private val cabinet get() = StandInHosts.shared().cabinet
    /**
     * Owned by the test and cleared in tearDown, which cancels the model's viewModelScope and,
     * with it, the events collector started in showSheets.
     */
    private val store = ViewModelStore()
    /**
     * Every UiEvent emitted since showSheets; tests wait on its contents.
     */
    private val events = mutableListOf<UiEvent>()
    private lateinit var model: AppViewModel
    private val state get() = model.state.value

    companion object {
        /** Started before Robolectric creates the app, so the app's own graph takes the run's settings. */
        @JvmStatic @BeforeClass fun hosts() { StandInHosts.shared() }
    }

    /**
     * VpnState.INSTANCE is one object for the whole process, so before each test it is reset to a
     * default status with the service marked as not running.
     */
    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        VpnState.INSTANCE.set(VpnStatus())
        VpnState.INSTANCE.setServiceRunning(false)
    }

    @After
    fun tearDown() = store.clear()

    /**
     * Google sign-in opens accounts.google.com and is cancelled, and Telegram sign-in opens its
     * sheet and is cancelled; then a full email sign-in runs with the documents accepted.
     */
    @Test
    fun signInByEmailTelegramAndGoogle() {
        showSheets()
        model.open(Sheet.LOGIN)
        click("login-google")
        until("Google's page opens") { events.any { it is UiEvent.OpenUrl && it.url.startsWith("https://accounts.google.com/") } }
        clickText("Отменить вход")
        clickText("Войти через Telegram")
        until("the Telegram sheet opens") { state.sheet == Sheet.TELEGRAM }
        click("telegram-open")
        // Either Telegram event counts; the test does not fix which one the sheet emits.
        until("Telegram opens") { events.any { it is UiEvent.OpenTelegramLogin || it is UiEvent.OpenTelegramBot } }
        clickText("Отмена")
        until("the sign-in is cancelled") { !state.accountLoginPending }

        model.open(Sheet.LOGIN)
        // Sending with no email shows the prompt instead of a request.
        click("login-send-code")
        shows("Введите почту")
        val email = email()
        type("login-email", email)
        click("login-send-code")
        // A new email must accept documents before a code is sent; this first send after typing
        // only lists them.
        until("the documents are asked for") { state.registrationDocuments.isNotEmpty() }
        shows("Публичная оферта")
        shows("Политика обработки персональных данных")
        click("document-offer")
        click("document-privacy")
        // The third press, with both documents ticked, sends the code and moves to the EMAIL
        // sheet.
        click("login-send-code")
        until("the code is sent") { state.sheet == Sheet.EMAIL }
        // The code is read from the cabinet for this email; if none exists, !! fails the test
        // here.
        type("login-code", cabinet.codeFor(email)!!)
        click("login-submit")
        // Success both signs in and closes the sheet.
        until("signed in") { state.accountSignedIn && state.sheet == null }
        assertEquals(email, graph.sessions.get()?.email)
    }

    /** A new Telegram account is asked for the documents on its first return and signs in on the second try. */
    @Test
    fun newTelegramAccountSignsInAfterAcceptingTheDocuments() {
        showSheets()
        // 800 000 plus the last five digits of nanoTime, an id unlikely to repeat an earlier run,
        // so the cabinet treats the Telegram user as new.
        cabinet.telegramUser = 800_000L + (System.nanoTime() % 100_000)
        model.open(Sheet.TELEGRAM)
        click("telegram-open")
        // Passes in the address Telegram returns for the first opening, as the deep link handler
        // would get it.
        model.onDeepLink(telegramConfirms(1))
        until("the documents are asked for") { state.registrationDocuments.isNotEmpty() && !state.accountLoginPending }
        click("document-offer")
        click("document-privacy")
        // Opening again after accepting emits a second OpenTelegramLogin, which
        // telegramConfirms(2) waits for.
        click("telegram-open")
        model.onDeepLink(telegramConfirms(2))
        until("signed in") { state.accountSignedIn && state.sheet == null }
        assertEquals(cabinet.telegramUser, graph.sessions.get()?.telegramId)
    }

    /** A Telegram return without its state is refused, and so is a token that is not valid yet. */
    @Test
    fun telegramReturnWithoutItsStateOrWithAnEarlyTokenIsRefused() {
        showSheets()
        model.open(Sheet.TELEGRAM)
        click("telegram-open")
        val back = telegramConfirms(1)
        // Rebuilt with every query parameter dropped and only code put back, so the return lacks
        // its state parameter.
        model.onDeepLink(back.buildUpon().clearQuery().appendQueryParameter("code", back.getQueryParameter("code")).build())
        until("the return without its state is refused") { state.loginError == "Ссылка не соответствует текущему входу" }
        // Set so that the token for the same return is not valid yet; the finally block resets it
        // so later tests get normal tokens.
        cabinet.telegramNotBefore = 3_600L
        try {
            model.onDeepLink(back)
            until("the early token is refused") { state.loginError == "Telegram вернул неподходящий ответ. Начните вход заново" }
        } finally {
            cabinet.telegramNotBefore = null
        }
        // Neither refused return stored a session.
        assertNull(graph.sessions.get())
    }

    /** Telegram confirms the sign-in the app opened for the n-th time and sends back its return address. */
    private fun telegramConfirms(n: Int): Uri {
        // Waits for the n-th OpenTelegramLogin and uses its fallback URL as the Telegram page to
        // visit.
        until("Telegram opens") { events.filterIsInstance<UiEvent.OpenTelegramLogin>().size == n }
        val page = events.filterIsInstance<UiEvent.OpenTelegramLogin>().last().fallbackUrl
        // A copy of the app's HTTP client with redirects off, so the page's redirect is read from
        // its Location header instead of being followed.
        val telegram = graph.http.newBuilder().followRedirects(false).build()
        return telegram.newCall(Request.Builder().url(page).build()).execute().use { Uri.parse(it.header("Location")) }
    }

    /**
     * Signs in by email to an account that already holds a trial, then goes through the key,
     * plans, devices, add-device, referral and remove sheets in turn.
     */
    @Test
    fun accountSheets() {
        val email = email()
        graph.trialAccount(email)
        // Only the session is dropped; the account and its trial remain in the cabinet.
        graph.sessions.clear()
        showSheets()
        // Sign-in goes through the model's methods without the login sheet.
        model.setLoginEmail(email)
        model.sendEmailCode()
        until("the code is sent") { state.emailCodeSent }
        model.setLoginCode(cabinet.codeFor(email)!!)
        model.verifyEmailCode()
        // Signing in brings in the account's key, which is why graph.subscriptionUrl can be read
        // next.
        until("the account's key is in") { model.hasBoundAccount() && state.sheet == null }
        val url = graph.subscriptionUrl!!

        model.open(Sheet.KEY)
        shows(SubscriptionKey.preview(url))

        model.open(Sheet.PLANS)
        until("the plans open") { state.sheet == Sheet.PLANS }
        listOf("1 месяц", "3 месяца", "6 месяцев", "1 год").forEach(::shows)
        // No "3 дня" plan is offered; fetchSemanticsNodes checks at once, without waiting.
        assertTrue(compose.onAllNodesWithText("3 дня").fetchSemanticsNodes().isEmpty())
        // plan-90 selects the 90-day plan, and the pending checkout records 90 days.
        click("plan-90")
        click("plans-buy")
        until("the checkout page opens") { events.any { it is UiEvent.OpenUrl && it.url.startsWith("https://checkout.example/") } }
        assertEquals(90, graph.pendingCheckout.get()?.periodDays)

        // The device row's tag contains this device's hwid, so the row matched is exactly this
        // device.
        val hwid = DeviceIdentity.INSTANCE.hwid(app)
        model.open(Sheet.DEVICES)
        until("the device is listed") { exists("device-remove-$hwid") }
        shows("Это устройство", substring = true)
        click("device-remove-$hwid")
        // Removal needs a second, confirming tap.
        click("device-remove-confirm")
        until("the device is removed") { state.devices.isEmpty() && !state.deviceRemoving }
        assertFalse(exists("device-remove-$hwid"))

        model.open(Sheet.ADD_DEVICE)
        click("add-device-share")
        // The add-device sheet shares the subscription URL itself.
        until("the link is shared") { UiEvent.ShareText(url) in events }

        model.open(Sheet.REFERRAL)
        click("referral-share")
        // The invitation is any shared text other than the URL.
        until("the invitation is shared") { events.any { it is UiEvent.ShareText && it.text != url } }

        model.open(Sheet.REMOVE)
        click("remove-confirm")
        // Removing forgets both the key and the session; keyPreview then becomes an empty string.
        until("the key is forgotten") { graph.subscriptionUrl == null && graph.sessions.get() == null }
        assertEquals("", state.keyPreview)
    }

    /**
     * Starts without consent and goes through the consent, server choice, direct sites, excluded
     * apps, bypass and always-on settings sheets.
     */
    @Test
    fun consentAndRoutingSheets() {
        val email = email()
        graph.subscriptionUrl = graph.trialAccount(email).also { graph.sessions.clear() }
        // Registers one launcher activity for org.example.bank, so the apps sheet has an installed
        // app to list.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                nonLocalizedLabel = "Банк"
                activityInfo = ActivityInfo().apply {
                    packageName = "org.example.bank"
                    name = "org.example.bank.Main"
                    applicationInfo = ApplicationInfo().apply { packageName = "org.example.bank" }
                }
            },
        )
        showSheets(consented = false)
        // With no stored consent, the consent sheet is already open after the first draw.
        assertEquals(Sheet.CONSENT, state.sheet)
        // Consent takes two taps: tick the acceptance, then confirm.
        clickText("Я принимаю")
        clickText("Принять и продолжить")
        until("consent is given") { state.consented && state.sheet == null }
        assertEquals(Consent.VERSION, graph.prefs.getDataConsent())

        model.open(Sheet.COUNTRIES)
        // The list is refreshed before the servers are looked for.
        click("server-picker-refresh")
        until("the servers are listed") { exists("server-choice-loc:frankfurt") && exists("server-choice-loc:amsterdam") }
        // A partial Russian name keeps only the matching row.
        type("search-field", "Франкф")
        until("the search keeps Frankfurt alone") { !exists("server-choice-loc:amsterdam") }
        click("server-choice-loc:frankfurt")
        click("server-favorite-loc:frankfurt")
        // Choosing and favouring are written to prefs by the taps themselves, with no wait.
        assertEquals("loc:frankfurt", graph.prefs.getLocationId())
        assertEquals(setOf("loc:frankfurt"), graph.prefs.getFavoriteCountryIds())

        model.open(Sheet.SITES)
        // A full URL with capitals is reduced to its lower-case host.
        type("site-input", "https://Example.COM/page")
        click("site-add")
        until("the site is listed") { exists("site-example.com") }
        assertTrue("example.com" in graph.prefs.getEnabledDirectSites())
        // A bare host name is refused with a message and is absent from the whole list, not only
        // from the enabled sites.
        type("site-input", "localhost")
        click("site-add")
        shows("Введите полный домен сайта")
        assertFalse("localhost" in graph.prefs.getDirectSites())

        model.open(Sheet.APPS)
        until("the apps are listed") { exists("app-org.example.bank") }
        // One tap adds the package to the excluded apps.
        click("app-org.example.bank")
        assertEquals(setOf("org.example.bank"), graph.prefs.getExcludedApps())

        model.open(Sheet.BYPASS)
        click("bypass-toggle")
        assertTrue(graph.prefs.getBypassEnabled())

        model.open(Sheet.ANDROID)
        click("android-settings")
        // The settings button asks for Android's VPN settings.
        until("VPN settings open") { UiEvent.OpenSettings(Settings.ACTION_VPN_SETTINGS) in events }
        click("sheet-close")
        // Waits for the sheet's node to leave the tree as well as for the state to clear.
        until("the sheet is closed") { state.sheet == null && !exists("sheet-android") }
        assertNull(state.sheet)
    }

    /**
     * Sets the network online and, by default, the current consent, then gets the model from the
     * test's store and draws SheetHost alone.
     */
    private fun showSheets(consented: Boolean = true) {
        NetworkStandIn.online(app)
        if (consented) graph.prefs.setDataConsent(Consent.VERSION)
        // AndroidViewModelFactory builds AppViewModel with the application; later calls on the
        // same store return the same instance.
        model = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
        // Collected on viewModelScope, so collection stops when tearDown clears the store.
        model.viewModelScope.launch { model.events.collect { events += it } }
        compose.setContent {
            RumiTheme {
                val state by model.state.collectAsState()
                SheetHost(state, model, 0.dp, 0.dp)
            }
        }
        compose.waitForIdle()
    }

    /**
     * A random address on each call, so each test gets a new cabinet account.
     */
    private fun email() = "sheets-${UUID.randomUUID().toString().take(8)}@example.com"

    /**
     * Looks for matching nodes without asserting, so it can be used inside until.
     */
    private fun exists(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun shows(text: String, substring: Boolean = false) {
        until("\"$text\" is shown") { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun click(tag: String) = tap(compose.onNodeWithTag(tag))

    /**
     * Matches by substring, so only a unique part of a label is needed.
     */
    private fun clickText(text: String) = tap(compose.onNodeWithText(text, substring = true))

    // A node below the fold is scrolled into the panel first, as a finger would.
    private fun tap(node: SemanticsNodeInteraction) {
        // performScrollTo throws when no scrollable parent exists; that failure is ignored and the
        // tap still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    private fun type(tag: String, text: String) {
        compose.onNodeWithTag(tag).performTextInput(text)
        compose.waitForIdle()
    }

    /**
     * Polls check every 20 ms for up to 20 seconds; unlike PagesTest, it does not idle the main
     * looper itself.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            compose.waitForIdle()
            if (check()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting until $what: $state")
            Thread.sleep(20)
        }
    }
}
