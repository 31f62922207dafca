/*
 * The main activity hosts the Compose UI driven by AppViewModel and turns the view model's
 * one-shot UiEvents into Android actions: permission requests, browser and Telegram launches, the
 * share sheet and settings screens. Results of those launches flow back into the view model
 * through registered activity-result callbacks. Incoming links and widget intents are forwarded
 * from onCreate and onNewIntent, then wiped from the stored intent so that recreation or a
 * relaunch from recents does not replay them. A process-wide flag limits the space intro to the
 * first cold start, and while it shows, the main screen is hidden from accessibility and
 * system-bar setup waits until the intro ends.
 */
package com.bratevel.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.browser.auth.AuthTabIntent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bratevel.app.data.GoogleLoginBridge
import com.bratevel.app.data.LoginReturnLinks
import com.bratevel.app.data.TelegramLoginBridge
import com.bratevel.app.ui.AppViewModel
import com.bratevel.app.ui.Sheet
import com.bratevel.app.ui.UiEvent
import com.bratevel.app.ui.UiStrings
import com.bratevel.app.ui.components.SpaceIntro
import com.bratevel.app.ui.screens.RumiRoot
import com.bratevel.app.ui.screens.migrateRetiredNightOrbitIcon
import com.bratevel.app.ui.theme.RumiTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Lives in the companion, so it survives activity recreation and resets only with a new
         * process; onCreate clears it right after its first check.
         */
        private var introOnColdStart: Boolean = true
    }

    private val vm: AppViewModel by viewModels()
    /**
     * Compose state, so changing it recomposes composeContent; it is true only while the intro
     * overlay is on screen.
     */
    private var introVisible by mutableStateOf(false)

    /**
     * Draws edge to edge, lets content extend into short-edge display cutouts on API 30+, and
     * forces light bar icons over the dark background. It is reapplied in onStart unless the intro
     * is visible, and again when the intro finishes.
     */
    private fun configureSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val attrs = window.attributes
            // The attributes object is changed and then assigned back, because the window applies
            // the new cutout mode only when its attributes are set.
            attrs.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attrs
        }
        val ic = WindowInsetsControllerCompat(window, window.decorView)
        // Тёмный фон — иконки статус-бара светлые.
        ic.isAppearanceLightStatusBars = false
        ic.isAppearanceLightNavigationBars = false
    }

    /**
     * Registered in a property initializer so it exists before the activity is STARTED, as the
     * Activity Result API requires. Any result code other than RESULT_OK is reported as a refusal.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        vm.onVpnPermissionResult(result.resultCode == Activity.RESULT_OK)
    }

    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> vm.onCameraResult(granted) }

    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* результат не используется */ }

    /**
     * Launches the auth tab built in openTelegramBrowser and passes its outcome to
     * onTelegramAuthResult.
     */
    private val telegramAuth = registerForActivityResult(
        AuthTabIntent.AuthenticateUserResultContract()
    ) { result ->
        onTelegramAuthResult(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The intro plays only if every condition holds: first creation in this process, no saved
        // state, no link data, not the widget's locations action and not a relaunch from recents.
        // For example, a cold start from a deep link has data, so the intro is skipped and the
        // link is handled at once.
        introVisible = introOnColdStart && savedInstanceState == null && intent?.data == null &&
            getIntent()?.action != "com.bratevel.app.widget.OPEN_LOCATIONS" && (getIntent()?.flags?.and(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) == 0
        // Cleared unconditionally, so a later creation in the same process, such as after
        // rotation, never shows the intro.
        introOnColdStart = false
        configureSystemBars()
        super.onCreate(savedInstanceState)
        // runCatching keeps a failed icon migration from stopping startup.
        runCatching { migrateRetiredNightOrbitIcon(this) }
        // Read once per creation and passed to both the root screen and the intro.
        val reduceMotion = reduceMotion()

        window.setBackgroundDrawableResource(R.color.rumi_bg)
        setContent {
            composeContent(reduceMotion)
        }
        // Собираем поток событий только пока Activity в фазе STARTED-or-выше.
        lifecycleScope.launch {
            // Collection stops in onStop and restarts in onStart, so events that open activities
            // or permission dialogs are only acted on while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.events.collect { event -> handleUiEvent(event) }
            }
        }

        // Восстановленная Activity повторно разбирает только callback'и входа,
        // прочие ссылки считаются уже обработанными.
        if (savedInstanceState == null) {
            handleLink(intent)
        } else {
            // For example, a Telegram callback URI still present after recreation is dispatched
            // again, while an ordinary link is ignored.
            val data = intent?.data
            if (data != null &&
                (TelegramLoginBridge.isCallback(data) ||
                    GoogleLoginBridge.isCallback(data) ||
                    LoginReturnLinks.isCallback(data))) {
                handleLink(getIntent())
            }
        }
        // Runs on both fresh and restored creation; handleWidgetNavigation resets the action
        // itself, so the sheet opens only once.
        handleWidgetNavigation(getIntent())
    }

    private fun handleUiEvent(event: UiEvent) {
        // Using the when as a value makes the compiler require a branch for every UiEvent case, so
        // a new event type without handling fails to compile.
        @Suppress("UNUSED_VARIABLE") val unused = when (event) {
            is UiEvent.RequestVpnPermission ->
                try {
                    vpnPermission.launch(event.intent)
                } catch (_: ActivityNotFoundException) {
                    // Диалог разрешения VPN недоступен — сообщаем VM об отказе.
                    vm.onVpnPermissionResult(false)
                }
            UiEvent.RequestCamera -> cameraPermission.launch(Manifest.permission.CAMERA)
            UiEvent.RequestNotifications -> {
                // The POST_NOTIFICATIONS runtime permission exists only from API 33, so on older
                // versions the event does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else Unit
            }
            is UiEvent.OpenUrl -> openUrl(event.url)
            is UiEvent.OpenTelegramBot -> openTelegramBot(event.appUrl, event.browserUrl)
            is UiEvent.OpenTelegramLogin -> openTelegramLogin(event.primaryUrl, event.fallbackUrl)
            is UiEvent.ShareText -> shareText(event.text)
            is UiEvent.OpenSettings -> openSettings(event.action)
        }
    }

    /**
     * Hands the URI to vm.onDeepLink once, then removes the data and stores the intent back, so a
     * later getIntent() sees no link. Intents replayed from recents are skipped entirely.
     */
    private fun handleLink(intent: Intent?) {
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY: при запуске из списка недавних
        // система отдаёт старый intent — повторно разбирать ссылку нельзя.
        if (intent?.data != null &&
            (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            vm.onDeepLink(intent.data)
            // Стираем данные ссылки, чтобы ротация экрана не разобрала её повторно.
            intent.data = null
            setIntent(intent)
        }
    }

    /** Виджет может попросить экран локаций, не смешивая это с deep-link. */
    private fun handleWidgetNavigation(intent: Intent?) {
        // Opens the countries sheet, then changes the action to ACTION_MAIN so recreation or a
        // relaunch from recents does not open it again.
        if (intent?.action == "com.bratevel.app.widget.OPEN_LOCATIONS" &&
            (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            vm.open(Sheet.COUNTRIES)
            intent.action = Intent.ACTION_MAIN
            setIntent(intent)
        }
    }

    /**
     * A running instance sends a new intent through the same link and widget handling that
     * onCreate uses.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
        handleWidgetNavigation(intent)
    }

    override fun onStart() {
        super.onStart()
        // While the intro is showing, bar setup is left to the intro's onFinished callback.
        if (!introVisible) configureSystemBars()
        vm.onAppForeground()
    }

    override fun onStop() {
        // Leaving the screen drops the intro, and since the cold-start flag is already false, the
        // next return shows the main UI directly.
        introVisible = false
        super.onStop()
    }

    @Composable
    private fun composeContent(reduceMotion: Boolean) {
        Box(Modifier.fillMaxSize()) {
            // Пока показывается заставка, основной экран скрыт от служб доступности.
            Box(
                if (introVisible) {
                    // clearAndSetSemantics with an empty block removes the semantics of every
                    // descendant, so screen readers skip the covered UI.
                    Modifier.fillMaxSize().clearAndSetSemantics { }
                } else {
                    Modifier.fillMaxSize()
                }
            ) {
                RumiTheme {
                    RumiRoot(
                        model = vm,
                        reduceMotion = reduceMotion,
                        onBack = { finish() }
                    )
                }
            }
            // Drawn after the main content in the same Box, so it lies on top; onFinished hides it
            // and applies the bar setup that was deferred.
            if (introVisible) {
                SpaceIntro(
                    reduceMotion,
                    onFinished = {
                        introVisible = false
                        configureSystemBars()
                    }
                )
            }
        }
    }

    /**
     * An animator duration scale of exactly 0 (animations turned off) counts as reduced motion. A
     * missing setting defaults to 1, and any read error gives false.
     */
    private fun reduceMotion(): Boolean = try {
        Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    } catch (_: Exception) {
        false
    }

    /**
     * A missing handler produces a message through vm.say instead of a crash.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            vm.say("Не нашлось приложения, чтобы открыть ссылку")
        }
    }

    /**
     * Tries the app URL first and falls back to the browser URL on ActivityNotFoundException. Only
     * when both fail is the account login cancelled and a message shown.
     */
    private fun openTelegramBot(appUrl: String?, browserUrl: String) {
        // Сначала пробуем приложение Telegram, затем браузер.
        try {
            Log.i("RumiAuth", "telegram_bot_open_native")
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)))
        } catch (_: ActivityNotFoundException) {
            Log.i("RumiAuth", "telegram_bot_open_browser")
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl)))
            } catch (_: ActivityNotFoundException) {
                vm.cancelAccountLogin()
                vm.say(
                    "Не удалось открыть Telegram или браузер. Повторите вход позже",
                )
            }
        }
    }

    /**
     * Вход через Telegram OIDC: основная ссылка, при её неудаче — запасная
     * во вкладке авторизации.
     */
    private fun openTelegramLogin(primaryUrl: String, fallbackUrl: String) {
        // The primary attempt counts as a success once the launch call returns without
        // ActivityNotFoundException. When both URLs are equal, the primary goes straight to the
        // auth tab, and if that fails the same URL is tried in the auth tab once more.
        val primarySucceeded: Boolean = try {
            Log.i("RumiAuth", "telegram_oidc_open")
            if (primaryUrl == fallbackUrl) {
                openTelegramBrowser(primaryUrl)
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(primaryUrl)))
            }
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
        if (primarySucceeded) return
        try {
            openTelegramBrowser(fallbackUrl)
        } catch (_: ActivityNotFoundException) {
            vm.cancelAccountLogin()
            vm.say(
                "Не удалось открыть Telegram или браузер. Повторите вход позже",
            )
        }
    }

    /**
     * Открывает ссылку во вкладке авторизации; результат с callback-ссылкой
     * приходит в [onTelegramAuthResult].
     */
    private fun openTelegramBrowser(url: String) {
        // Builds the auth-tab intent by hand. The launch extra marks it as an auth tab, a null
        // session binder is added, then the target URL and the HTTPS redirect host and path are
        // set.
        telegramAuth.launch(
            Intent(Intent.ACTION_VIEW).apply {
                putExtra("androidx.browser.auth.extra.LAUNCH_AUTH_TAB", true)
                if (!hasExtra("android.support.customtabs.extra.SESSION")) {
                    putExtras(
                        Bundle().apply {
                            putBinder("android.support.customtabs.extra.SESSION", null)
                        }
                    )
                }
                putExtras(Bundle().apply { })
                data = Uri.parse(url)
                // Together with the path below, this tells the auth tab which HTTPS redirect ends
                // the flow; reaching it returns RESULT_OK with that URI.
                putExtra(
                    "androidx.browser.auth.extra.HTTPS_REDIRECT_HOST",
                    "login.example",
                )
                putExtra(
                    "androidx.browser.auth.extra.HTTPS_REDIRECT_PATH",
                    "/tglogin",
                )
            }
        )
    }

    /**
     * Only a RESULT_OK URI that TelegramLoginBridge accepts as a callback reaches the VM, and any
     * other OK URI is dropped. Any result code besides OK and CANCELED cancels the login and shows
     * a message.
     */
    private fun onTelegramAuthResult(result: AuthTabIntent.AuthResult) {
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                // Принимаем только ссылку, которую TelegramLoginBridge признаёт callback'ом.
                val callback = result.resultUri
                    ?.takeIf { TelegramLoginBridge.isCallback(it) }
                if (callback != null) vm.onDeepLink(callback)
            }
            // Closing the tab by the user is silent and leaves the login state as it was.
            Activity.RESULT_CANCELED -> Unit
            else -> {
                vm.cancelAccountLogin()
                vm.say(
                    "Не удалось открыть Telegram или браузер. Повторите вход позже",
                )
            }
        }
    }

    private fun shareText(text: String) {
        try {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // The chooser title comes from UiStrings.text, and the chooser makes the user pick a
            // target each time.
            startActivity(Intent.createChooser(send, UiStrings.text("Подключить своё устройство")))
        } catch (_: ActivityNotFoundException) {
            vm.say("Не удалось открыть меню отправки")
        }
    }

    private fun openSettings(action: String) {
        try {
            val intent = if (action == android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
                // Детали ИМЕННО нашего приложения — пользователь сразу видит
                // нужный тумблер, а не список всех установленных программ.
                Intent(action, Uri.fromParts("package", packageName, null))
            } else {
                Intent(action)
            }
            // Any exception, not only a missing activity, falls back to the general settings
            // screen; if that also fails, only a message is shown.
            startActivity(intent)
        } catch (_: Exception) {
            // Нужного экрана нет — открываем общие настройки.
            try {
                startActivity(Intent(android.provider.Settings.ACTION_SETTINGS))
            } catch (_: Exception) {
                vm.say("Не удалось открыть настройки Android")
            }
        }
    }
}
