/*
 * The Manual, QR, Settings and Help pages as Root shows them, driven by the real AppViewModel of
 * RumiApp: the outside hosts are the stand-ins (stubs/host) and, for the QR page, the camera is the
 * camera stand-in (stubs/camera) looking at a QR code made here with ZXing's encoder.
 */
package com.bratevel.app.ui.screens

import android.Manifest
import android.content.ClipboardManager
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.bratevel.app.Graph
import com.bratevel.app.RumiApp
import com.bratevel.app.trialAccount
import com.bratevel.app.data.Consent
import com.bratevel.app.data.SubscriptionKey
import com.bratevel.app.ui.AppViewModel
import com.bratevel.app.ui.ImportState
import com.bratevel.app.ui.Page
import com.bratevel.app.ui.QrState
import com.bratevel.app.ui.Sheet
import com.bratevel.app.ui.UiEvent
import com.bratevel.app.ui.UiState
import com.bratevel.app.ui.theme.RumiTheme
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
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
import stubs.camera.CameraStandIn
import stubs.camera.CameraSurfaceStandIn
import stubs.host.AndroidKeyStoreStandIn
import stubs.host.StandInHosts
import stubs.net.NetworkStandIn

/**
 * Runs on Robolectric with the "ru" qualifier, so buttons and rows are found by their Russian
 * labels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class PagesTest {
    /**
     * Hosts a plain ComponentActivity; each test puts one page into it through show.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: RumiApp = ApplicationProvider.getApplicationContext()
    private val graph: Graph get() = app.graph
    /**
     * Assigned by show, so each test builds its own model and its state and events reach no other
     * test.
     */
    private lateinit var model: AppViewModel
    /**
     * Every UiEvent the model emits after show, in order; tests wait for an event by checking
     * membership.
     */
    private val events = mutableListOf<UiEvent>()
    /**
     * Read fresh on each access, so the conditions given to until see the latest state.
     */
    private val state get() = model.state.value

    companion object {
        /** Started before Robolectric creates the app, so the app's own graph takes the run's settings. */
        @JvmStatic @BeforeClass fun hosts() { StandInHosts.shared() }
    }

    /**
     * Before each test, installs the keystore replacement, marks the network online and stores the
     * current consent version, so the app does not ask for data consent first.
     */
    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        NetworkStandIn.online(app)
        graph.prefs.setDataConsent(Consent.VERSION)
    }

    @Test
    fun typedKeyIsImportedAndAnEmptyFieldRefused() {
        // Gets a trial subscription URL with the session dropped, so the app learns the key only
        // from the field.
        val url = subscription()
        show { ManualPage(it, model, imeVisible = false) }
        // Pressing the button with an empty field shows the SubscriptionKey.EMPTY message instead
        // of importing.
        compose.onNodeWithText("Добавить подписку").performClick()
        compose.onNodeWithText(SubscriptionKey.EMPTY).assertIsDisplayed()
        compose.onNodeWithTag("manual-link").performTextInput(url)
        compose.onNodeWithText("Добавить подписку").performClick()
        // Idle is awaited as well as the URL, so the preview and error read next belong to the
        // finished import.
        until("the key is imported") { graph.subscriptionUrl == url && state.importState == ImportState.Idle }
        assertEquals(SubscriptionKey.preview(url), state.keyPreview)
        assertNull(state.importError)
    }

    /**
     * The camera shadows apply to this test alone.
     */
    @Test
    @Config(shadows = [CameraStandIn::class, CameraSurfaceStandIn::class])
    fun qrPageAsksForTheCameraIsRefusedThenScansACodeIntoAnImport() {
        val url = subscription()
        // A valid QR code whose text is not a subscription key, used to reach the refusal path.
        val foreign = qrImage("https://example.org/not-a-key")
        val code = qrImage(url)
        // The camera shadow reads the image to show from this system property; it is replaced
        // below before the second scan.
        System.setProperty(CameraStandIn.IMAGE, foreign.path)
        // The finally block clears the property and deletes both temporary PNGs even when an
        // assertion fails, so no later test gets the image.
        try {
            show { QrPage(it, model) }
            model.navigate(Page.QR)
            compose.onNodeWithText("Разрешить доступ к камере").performClick()
            // The button does not ask Android directly; it emits RequestCamera for the activity to
            // handle.
            until("the camera is asked for") { UiEvent.RequestCamera in events }
            // Android's answer comes back as MainActivity passes it on.
            model.onCameraResult(false)
            // After a refusal the page offers the app's settings, reported as OpenSettings with
            // the application details action.
            compose.onNodeWithText("Открыть настройки").performClick()
            until("the app's settings open") { UiEvent.OpenSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) in events }
            // The permission is granted in the shadow before the result is reported, so a check of
            // the permission agrees with the answer.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            model.onCameraResult(true)
            // Scanning starts as soon as onCameraResult(true) returns, with no wait.
            assertEquals(QrState.SCANNING, state.qr)
            // A code that holds no RUMI link is refused with its reason; scanning again reads the next one.
            until("the foreign code is refused") { state.qr == QrState.INVALID }
            compose.onNodeWithText(SubscriptionKey.NOT_RUMI).assertIsDisplayed()
            // The next frame comes from the valid code; the property must change before the rescan
            // is pressed.
            System.setProperty(CameraStandIn.IMAGE, code.path)
            compose.onNodeWithText("Сканировать снова").performClick()
            // A successful scan imports the key with no further tap.
            until("the scanned key is imported") { graph.subscriptionUrl == url }
            assertEquals(SubscriptionKey.preview(url), state.keyPreview)
        } finally {
            System.clearProperty(CameraStandIn.IMAGE)
            foreign.delete()
            code.delete()
        }
    }

    /**
     * keepSession leaves the account signed in and the URL is stored as the current subscription,
     * so the page is drawn for a signed-in account that holds a key.
     */
    @Test
    fun settingsRowsOpenTheirSheetsAndLinksAndTheRussianSitesSwitchIsKept() {
        val url = subscription(keepSession = true)
        graph.subscriptionUrl = url
        show { SettingsPage(it, model) }
        // The bypass row shows for the Russian market only.
        until("the market is checked") { state.playStoreRegionChecked }
        // Forced to RU only after the check has finished, so the check's own result cannot replace
        // it; _state is the model's mutable state flow.
        model._state.update { it.copy(playStoreCountry = "RU") }
        // Each row label paired with the sheet its tap must open.
        val rows = listOf(
            "Ключ подписки" to Sheet.KEY, "Устройства" to Sheet.DEVICES, "Продлить подписку" to Sheet.PLANS,
            "Пригласить друга" to Sheet.REFERRAL, "Сайты без VPN" to Sheet.SITES, "Приложения без VPN" to Sheet.APPS,
            "Обход белых списков" to Sheet.BYPASS, "Постоянный VPN" to Sheet.ANDROID, "Приватность" to Sheet.PRIVACY,
            "Выйти и удалить ключ" to Sheet.REMOVE,
        )
        // Each row is scrolled into view, tapped and awaited, and its sheet is closed again, so
        // every tap starts with no sheet open.
        for ((row, sheet) in rows) {
            compose.onNodeWithText(row).performScrollTo().performClick()
            until("$row opens its sheet") { state.sheet == sheet }
            model.closeSheet()
        }
        // This row opens a web page instead of a sheet.
        compose.onNodeWithText("Удалить аккаунт RUMI").performScrollTo().performClick()
        until("the deletion page opens") { UiEvent.OpenUrl(graph.links.accountDeletionWebsite) in events }

        // checkedAt before the refresh, or 0 when there is no access result yet; the wait needs a
        // strictly later value.
        val checked = graph.access.value?.checkedAt ?: 0L
        compose.onNodeWithText("Обновить подписку").performScrollTo().performClick()
        until("the subscription is checked again") { (graph.access.value?.checkedAt ?: 0L) > checked && state.importState == ImportState.Idle }

        // The switch is tapped twice: each tap flips the stored preference with no wait, and the
        // second tap restores the starting value.
        val direct = graph.prefs.getRussianSitesDirect()
        compose.onNodeWithText("Российские сайты напрямую").performScrollTo().performClick()
        assertEquals(!direct, graph.prefs.getRussianSitesDirect())
        compose.onNodeWithText("Российские сайты напрямую").performClick()
        assertEquals(direct, graph.prefs.getRussianSitesDirect())
    }

    /**
     * Question 1 of the FAQ expands on one tap and collapses on the next; the support form then
     * copies the message and opens Telegram.
     */
    @Test
    fun faqAnswerOpensAndClosesAndSupportOpensTelegramWithTheMessageCopied() {
        show { HelpPage(it, model) }
        val answer = "Ссылку выдают Telegram-бот RUMI"
        compose.onNodeWithText("Где взять ссылку подписки?").performScrollTo().performClick()
        compose.onNodeWithText(answer, substring = true).assertIsDisplayed()
        // faq holds the index of the open answer, 1 for this question, and is null when every
        // answer is closed.
        assertEquals(1, state.faq)
        compose.onNodeWithText("Где взять ссылку подписки?").performClick()
        compose.onNodeWithText(answer, substring = true).assertDoesNotExist()
        assertNull(state.faq)

        compose.onNodeWithTag("support-problem").performScrollTo().performTextInput("Не подключается к Германии")
        compose.onNodeWithText("Открыть чат поддержки").performScrollTo().performClick()
        // Opening the chat first shows a confirmation step; Telegram opens only from its button.
        compose.onNodeWithText("Проверьте сообщение перед отправкой").assertIsDisplayed()
        compose.onNodeWithText("Открыть Telegram").performClick()
        until("support opens") { UiEvent.OpenUrl(graph.links.supportTelegram) in events }
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The clipboard holds the typed problem, a blank line and then text starting with "RUMI ";
        // the rest is not checked.
        assertTrue(copied, copied.startsWith("Не подключается к Германии\n\nRUMI "))
    }

    /**
     * Builds a fresh model on the application, collects its events and shows the page with the
     * live state inside the app theme.
     */
    private fun show(page: @Composable (UiState) -> Unit) {
        model = AppViewModel(app)
        // Unconfined runs the collector on the emitting thread, so each event is in the list as
        // soon as it is emitted.
        CoroutineScope(Dispatchers.Unconfined).launch { model.events.collect { events += it } }
        compose.setContent {
            // collectAsState recomposes the page on every new state.
            val current by model.state.collectAsState()
            RumiTheme { page(current) }
        }
        // Lets the first composition and the work it starts settle before the test acts.
        compose.waitForIdle()
    }

    /** A cabinet account holding a trial, made through the app's own API client. */
    private fun subscription(keepSession: Boolean = false): String =
        graph.trialAccount("pages-${UUID.randomUUID().toString().take(8)}@example.com").also { if (!keepSession) graph.sessions.clear() }

    /**
     * Encodes the text as a 240 by 240 QR code into a temporary PNG; the caller deletes the file.
     */
    private fun qrImage(text: String): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        // A set module is painted black (0) and an unset one white (0xFFFFFF), so every pixel is
        // written.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return File.createTempFile("qr-code", ".png").also { ImageIO.write(image, "png", it) }
    }

    /**
     * Polls check every 20 ms for up to 20 seconds and fails with the label and the current state
     * when time runs out.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            compose.waitForIdle()
            // Robolectric's main looper runs posted tasks only when told to, so idling it lets
            // work posted by the model finish between checks.
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting until $what: $state")
            Thread.sleep(20)
        }
    }
}
