/*
 * Builds every shared service once, by hand, from one Context and one SecretBox, and lets tests
 * swap in their own HTTP client and lookups. Most stores get the same SecretBox, so their data is
 * sealed with one key. Network clients share a base OkHttpClient, and only ApiClient adds the
 * trial cookie jar. ApiClient reports a dead session through sessionEnded. Key access is held both
 * in prefs and in a StateFlow that saveAccess keeps in step, and forgetKey wipes all key-bound
 * state.
 */
package com.bratevel.app

import android.content.Context
import com.bratevel.app.data.AccountApi
import com.bratevel.app.data.ApiClient
import com.bratevel.app.data.AppLinks
import com.bratevel.app.data.CheckoutApi
import com.bratevel.app.data.ConnectionCountry
import com.bratevel.app.data.EmailCodeStore
import com.bratevel.app.data.GoogleLoginBridge
import com.bratevel.app.data.KeyAccess
import com.bratevel.app.data.KeyInfoApi
import com.bratevel.app.data.NativeTargetStore
import com.bratevel.app.data.PendingCheckoutStore
import com.bratevel.app.data.PendingLoginStore
import com.bratevel.app.data.PendingTributeStore
import com.bratevel.app.data.PhoneLanguage
import com.bratevel.app.data.PlayCountry
import com.bratevel.app.data.SecretBox
import com.bratevel.app.data.SessionStore
import com.bratevel.app.data.TariffsApi
import com.bratevel.app.data.TelegramLoginBridge
import com.bratevel.app.data.TrialCookieJar
import com.bratevel.app.data.TributeApi
import com.bratevel.app.vpn.SubscriptionConfigs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient

/**
 * Ручной DI: одна точка сборки зависимостей, никаких фреймворков.
 */
class Graph(
    context: Context,
    private val box: SecretBox,
    http: OkHttpClient? = null,
    countryLookup: (suspend () -> Any?)? = null,
    playCountryLookup: (suspend () -> Any?)? = null,
    phoneLanguageLookup: (() -> String?)? = null,
) {
    val prefs = AppPrefs(context)

    /** По умолчанию — текущий язык телефона. */
    val phoneLanguageLookup: () -> String? =
        phoneLanguageLookup ?: { PhoneLanguage.current(context) }

    /**
     * Without an override, each call builds a fresh ConnectionCountry, so no lookup state is kept
     * between calls.
     */
    val countryLookup: suspend () -> Any? = countryLookup ?: {
        ConnectionCountry(context).lookup()
    }

    /**
     * Same pattern as countryLookup: a new PlayCountry is created on every call.
     */
    val playCountryLookup: suspend () -> Any? =
        playCountryLookup ?: {
            PlayCountry(context).lookup()
        }

    /**
     * callTimeout caps the whole call at 30 s, so a slow connect plus a slow read cannot exceed it
     * even though 15 + 25 would.
     */
    val http: OkHttpClient = http ?: OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    val sessions = SessionStore(context, box)

    /**
     * «Сессия умерла, нужен вход» — общий сигнал для всего приложения.
     */
    private val _sessionEnded = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
    )
    /**
     * With no replay, only current collectors see a signal. The buffer of one lets tryEmit succeed
     * from the ApiClient callback without suspending. While one signal is still unconsumed,
     * further signals are dropped.
     */
    val sessionEnded: SharedFlow<Unit> = _sessionEnded.asSharedFlow()

    /**
     * Split on commas and trimmed, in order. The same list feeds both ApiClient and TariffsApi, so
     * both see the same base addresses.
     */
    private val apiBases: List<String> = "https://api.example/cabinet/api,https://api-mirror.example/cabinet/api"
        .split(",").map { it.trim() }

    /** Тот же клиент, но со своим CookieJar для пробной куки. */
    private val apiHttp: OkHttpClient = this.http.newBuilder()
        .cookieJar(TrialCookieJar(context.getSharedPreferences("rumi_trial_cookie", Context.MODE_PRIVATE)))
        .build()

    /**
     * The trailing lambda is ApiClient's session-ended callback. It only raises the signal;
     * clearing the session is left to whoever collects sessionEnded.
     */
    val api = ApiClient(apiBases, sessions, apiHttp, "App-Android/0.2.88") {
        _sessionEnded.tryEmit(Unit)
    }

    val account = AccountApi(api, sessions)

    val tribute = TributeApi(api)
    val pendingTribute = PendingTributeStore(context, box)

    val checkout = CheckoutApi(api)
    val pendingCheckout = PendingCheckoutStore(context, box)
    val nativeTargets = NativeTargetStore(context, box)
    val telegramLogin = TelegramLoginBridge(context, box, this.http)
    val googleLogin = GoogleLoginBridge(context, box)
    val pendingLogin = PendingLoginStore(context, box)
    val emailCode = EmailCodeStore(context, box)

    val configs = SubscriptionConfigs(context, this.http, box)
    val keyInfo = KeyInfoApi(context, this.http, configs)
    val tariffs = TariffsApi(this.http, apiBases, context.getSharedPreferences("rumi_cache", Context.MODE_PRIVATE), "App-Android/0.2.88")
    val links = AppLinks.load(context)

    /**
     * Seeded from prefs when the graph is built. Later changes must go through saveAccess, since
     * setting prefs.keyAccess directly would leave observers of access stale.
     */
    private val _access = MutableStateFlow(prefs.getKeyAccess())
    val access: StateFlow<KeyAccess?> = _access.asStateFlow()

    fun saveAccess(restored: KeyAccess?) {
        prefs.setKeyAccess(restored)
        _access.value = restored
    }

    /**
     * Ссылка на подписку последнего входа, хранится зашифрованной.
     */
    var subscriptionUrl: String?
        get() = try {
            // A value that cannot be opened reads as null instead of throwing.
            prefs.getLastSubscriptionUrl()?.let(box::open)
        } catch (e: Exception) {
            null
        }
        set(value) {
            // If sealing fails, null is stored, which erases any earlier saved URL rather than
            // keeping it.
            prefs.setLastSubscriptionUrl(value?.let {
                try {
                    box.seal(it)
                } catch (e: Exception) {
                    null
                }
            })
        }

    /**
     * «Забыть ключ» — сбросить всё, что привязано к ключу.
     */
    fun forgetKey() {
        // Clears the pending login, checkout, target and cache stores first. Then the saved URL
        // and access are nulled, so observers of access see null. prefs.clearKeyData runs last.
        pendingLogin.clear()
        emailCode.clear()
        telegramLogin.clear()
        googleLogin.clear()
        pendingCheckout.clear()
        nativeTargets.detachActive()
        sessions.clear()
        configs.clearCache()
        subscriptionUrl = null
        saveAccess(null)
        prefs.clearKeyData()
    }
}
