/*
 * The started app: RumiApp, then MainActivity from the launcher entry the PackageManager resolves
 * (or from a link or the widget's action, as Android hands them over), with Root drawing the pages and
 * sheets and the activity turning the view model's UiEvents into Android actions. The outside hosts
 * and the Keystore are the stand-ins (stubs/host), started before the app is created.
 */
package com.bratevel.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.browser.auth.AuthTabIntent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bratevel.app.data.Consent
import com.bratevel.app.data.TelegramLoginBridge
import com.bratevel.app.ui.AppViewModel
import com.bratevel.app.ui.Connection
import com.bratevel.app.ui.Page
import com.bratevel.app.ui.QrState
import com.bratevel.app.ui.Sheet
import com.bratevel.app.ui.UiEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
 * The "ru" qualifier makes Russian resources apply, so the texts asserted below are the Russian
 * ones.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class MainActivityTest {
    companion object {
        /**
         * Runs once for the class, before any test's RumiApp exists.
         */
        @JvmStatic @BeforeClass fun hosts() {
            StandInHosts.shared()
            AndroidKeyStoreStandIn.install()
        }
    }

    /**
     * An empty rule launches nothing by itself; it finds the composition of whatever activity
     * start() launches, so no node query works before start().
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter rather than a stored value, because Robolectric makes a new application for every
     * test.
     */
    private val app: RumiApp get() = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var vm: AppViewModel
    /**
     * Read anew on each access, so an assertion sees the model's state as of that moment, after
     * whatever idling came before it.
     */
    private val state get() = vm.state.value

    @Before
    fun freshApplication() {
        // Lifecycle's AndroidViewModelFactory keeps the first Application it is given, while Robolectric
        // makes one per test (robolectric#6251); dropped, the activity's model gets this test's RumiApp.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Set for each test, because each test gets its own application.
        NetworkStandIn.online(app)
    }

    /**
     * The default intent is the package's launcher entry; the !! fails the test if the
     * PackageManager resolves none.
     */
    private fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) {
        scenario = ActivityScenario.launch<MainActivity>(intent)
        // The model comes from the activity's ViewModelStore, which outlives recreate(), so vm
        // stays valid after a recreation while activity has to be fetched again.
        scenario.onActivity { activity = it; vm = ViewModelProvider(it)[AppViewModel::class.java] }
        // The intro covers the screen on the process's first start.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("RUMI VPN")).fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
    }

    /**
     * Built the way a browser hands a link over: ACTION_VIEW, BROWSABLE, and limited to this
     * package so no other app can resolve it.
     */
    private fun view(uri: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)

    private fun recreate() {
        scenario.recreate()
        scenario.onActivity { activity = it }
        compose.waitForIdle()
    }

    private fun emit(event: UiEvent) {
        // tryEmit returns false when the event cannot be taken without suspending. Idling the main
        // looper lets the activity's collector handle the event before the test reads what it
        // started.
        assertTrue(vm._events.tryEmit(event))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun guestOnTheHomePageGetsTheLoginSheet() {
        // Stored before start(); the two event tests further down start without it.
        app.graph.prefs.setDataConsent(Consent.VERSION)
        start()
        compose.onNodeWithText("Вход в RUMI").assertIsDisplayed()
        // Root forces it over the home page; the model holds no sheet, and closing it skips the login.
        assertNull(state.sheet)
        compose.onNodeWithTag("sheet-close").performClick()
        // Waits, with the default timeout, until no node carries that description, meaning the
        // sheet has left the tree; only then is the skip flag read.
        compose.waitUntil { compose.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isEmpty() }
        assertTrue(state.guestEntrySkipped)
    }

    /** On a first start in Russia (the trace stand-in's default), Russian sites go direct without asking. */
    @Test
    fun firstStartInRussiaSendsRussianSitesDirect() {
        app.graph.prefs.setDataConsent(Consent.VERSION)
        start()
        // The country is found asynchronously, hence the wait; afterwards the setting is checked
        // both in prefs and in the model's state.
        compose.waitUntil(10_000) { state.connectionCountry == "RU" }
        assertTrue(app.graph.prefs.getRussianSitesDirect())
        assertTrue(state.russianSitesDirect)
        assertFalse(state.russianSitesSuggestion)
    }

    /** Abroad, on a phone in Russian, Russian sites stay in the tunnel and the home page asks; the answer is kept. */
    @Test
    fun abroadTheSuggestionShowsOverTheHomePageAndItsAnswerIsKept() {
        // The hosts are shared by the whole run, so the changed location is set back to "RU" in
        // finally, even when an assertion fails.
        val hosts = StandInHosts.shared()
        hosts.locations["127.0.0.1"] = "DE"
        try {
            app.graph.prefs.setDataConsent(Consent.VERSION)
            start()
            // The login sheet is closed first so the suggestion on the home page can be reached.
            compose.onNodeWithTag("sheet-close").performClick()
            // Read from resources instead of written out, so it follows the locale that the
            // qualifier sets.
            val enable = app.getString(R.string.russian_sites_suggestion_enable)
            compose.waitUntil(10_000) { compose.onAllNodesWithText(enable).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(app.graph.prefs.getRussianSitesDirect())
            compose.onNodeWithText(enable).performClick()
            compose.waitForIdle()
            // After the tap the suggestion is gone, the choice is stored, and prefs no longer
            // suggest it for the phone's language.
            assertTrue(compose.onAllNodesWithText(enable).fetchSemanticsNodes().isEmpty())
            assertTrue(app.graph.prefs.getRussianSitesDirect())
            assertFalse(app.graph.prefs.shouldSuggestRussianSites(state.phoneLanguage))
        } finally {
            hosts.locations["127.0.0.1"] = "RU"
        }
    }

    @Test
    fun bottomNavigationOpensSettingsAndHelpAndBackReturnsHome() {
        app.graph.prefs.setDataConsent(Consent.VERSION)
        start()
        compose.onNodeWithTag("sheet-close").performClick()
        // The home page's "support" action leaves the home page; the bottom navigation goes on from there.
        scenario.onActivity { vm.navigate(Page.HELP) }
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Подписка, маршруты и данные RUMI").assertIsDisplayed()
        compose.onNodeWithText("Поддержка").performClick()
        compose.onNodeWithText("Ответы на частые вопросы и связь с поддержкой RUMI").assertIsDisplayed()
        assertEquals(Page.HELP, state.page)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals(Page.HOME, state.page)
        // Back from HELP returns HOME, and no back-to-home control remains on screen.
        assertEquals(0, compose.onAllNodes(hasContentDescription("Вернуться на главную")).fetchSemanticsNodes().size)
        // Back on the home page with nothing open leaves the app.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // A second back with no page or sheet open finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deepLinkIsHandledOnceAndNotAgainAfterRecreation() {
        app.graph.prefs.setDataConsent(Consent.VERSION)
        start(view("rumi://plans?days=30"))
        // The link is handled asynchronously, so the test waits for the plans sheet; the selected
        // plan is the 30-day one named in the link.
        compose.waitUntil(10_000) { state.sheet != null }
        assertEquals(30, state.plans[state.plan].days)
        // The activity drops the intent's data once handled; a recreated activity gets the same
        // intent, so without this the sheet would reopen after recreate().
        assertNull(activity.intent.data)
        scenario.onActivity { vm.back() }
        recreate()
        assertNull(state.sheet)
    }

    @Test
    fun widgetActionOpensTheCountriesSheetOnce() {
        // An explicit intent carrying only the widget's action, with no data, resolved by class
        // name.
        start(Intent("com.bratevel.app.widget.OPEN_LOCATIONS").setClassName(app, MainActivity::class.java.name))
        compose.onNodeWithTag("sheet-countries").assertIsDisplayed()
        assertEquals(Sheet.COUNTRIES, state.sheet)
        scenario.onActivity { vm.back() }
        recreate()
        assertNull(state.sheet)
    }

    @Test
    fun permissionEventsAskAndroidAndTheAnswersReachTheModel() {
        start()
        val vpnDialog = Intent("android.net.VpnService").setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        emit(UiEvent.RequestVpnPermission(vpnDialog))
        // nextStartedActivityForResult takes the started intent; receiveResult then sends
        // RESULT_CANCELED back through the activity's result path, and the model records DENIED.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(vpnDialog, asked.intent)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Connection.DENIED, state.vpn)

        // requestCamera goes out as an event, so the looper is idled before the permission request
        // is read.
        scenario.onActivity { vm.requestCamera() }
        shadowOf(Looper.getMainLooper()).idle()
        val camera = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), camera.requestedPermissions.toList())
        // Robolectric shows no dialog, so the permission is granted in the shadow and the result
        // is delivered by calling the callback directly with the request's own code.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(QrState.SCANNING, state.qr)

        emit(UiEvent.RequestNotifications)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun linkTelegramShareAndSettingsEventsStartTheirActivities() {
        start()
        scenario.onActivity { vm.openPrivacy() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Uri.parse(vm.links.privacyWebsite), shadowOf(activity).nextStartedActivity.data)

        // Of the two addresses, the tg: one is the one started here.
        emit(UiEvent.OpenTelegramBot("tg://resolve?domain=rumi_bot", "https://t.me/rumi_bot"))
        assertEquals(Uri.parse("tg://resolve?domain=rumi_bot"), shadowOf(activity).nextStartedActivity.data)

        // The sign-in page opens in an auth tab that ends at the address TelegramLoginBridge takes back.
        val authorize = "https://oauth.telegram.org/auth?client_id=1"
        emit(UiEvent.OpenTelegramLogin(authorize, authorize))
        // The auth tab is started for a result; its extras hold the HTTPS host and path it waits
        // for, from which the redirect is rebuilt and checked against TelegramLoginBridge.
        val tab = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Uri.parse(authorize), tab.data)
        assertTrue(tab.getBooleanExtra("androidx.browser.auth.extra.LAUNCH_AUTH_TAB", false))
        val redirect = Uri.Builder().scheme("https")
            .authority(tab.getStringExtra("androidx.browser.auth.extra.HTTPS_REDIRECT_HOST"))
            .path(tab.getStringExtra("androidx.browser.auth.extra.HTTPS_REDIRECT_PATH")).build()
        assertTrue(TelegramLoginBridge.isCallback(redirect))
        // A tab that fails ends the sign-in with a message.
        shadowOf(activity).receiveResult(tab, AuthTabIntent.RESULT_VERIFICATION_FAILED, null)
        assertEquals("Не удалось открыть Telegram или браузер. Повторите вход позже", state.toast)

        emit(UiEvent.ShareText("https://primary.example/sub/abc"))
        // The share goes out as a chooser; the SEND intent inside it carries the text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://primary.example/sub/abc", send.getStringExtra(Intent.EXTRA_TEXT))

        // The app's settings page is opened with a package: URI naming this package.
        scenario.onActivity { vm.openAppSettings() }
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)
    }
}
