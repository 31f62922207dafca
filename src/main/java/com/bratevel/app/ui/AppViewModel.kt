/*
 * The one view model of the app. It takes the Graph that RumiApp built for the process, keeps the
 * whole screen state in one StateFlow and sends one-off actions (open a link, ask a permission,
 * share a text) as UiEvents. Each job runs in viewModelScope under a generation number (importOp,
 * loginGeneration, checkoutGeneration), so a newer import, sign-in or purchase makes the result
 * of an older one drop. The helper files beside it (keyImportTask, loginWithProvider,
 * purchaseCheckout, loadDevices, ...) hold the longer bodies; this file joins them to the
 * stores and APIs of the Graph, to BrateVelService and to VpnState. Nothing runs that sends
 * device or subscription data until consent is given.
 */
package com.bratevel.app.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bratevel.app.BuildConfig
import com.bratevel.app.Graph
import com.bratevel.app.R
import com.bratevel.app.RumiApp
import com.bratevel.app.data.Access
import com.bratevel.app.data.ApiErrors
import com.bratevel.app.data.ApiException
import com.bratevel.app.data.AppLinks
import com.bratevel.app.data.BypassAnnounce
import com.bratevel.app.data.CheckoutLinks
import com.bratevel.app.data.CheckoutProof
import com.bratevel.app.data.Consent
import com.bratevel.app.data.DeviceDto
import com.bratevel.app.data.GoogleLoginBridge
import com.bratevel.app.data.KeyAccess
import com.bratevel.app.data.KeyInfoApi
import com.bratevel.app.data.LoginAttempt
import com.bratevel.app.data.LoginReturnLinks
import com.bratevel.app.data.NativeTarget
import com.bratevel.app.data.PendingEmailCode
import com.bratevel.app.data.PendingGoogleLogin
import com.bratevel.app.data.PendingLogin
import com.bratevel.app.data.PendingTelegramLogin
import com.bratevel.app.data.PendingTribute
import com.bratevel.app.data.PollResult
import com.bratevel.app.data.RegistrationDocuments
import com.bratevel.app.data.SubscriptionDto
import com.bratevel.app.data.SubscriptionInfo
import com.bratevel.app.data.SubscriptionKey
import com.bratevel.app.data.TelegramLoginBridge
import com.bratevel.app.data.TelegramLoginException
import com.bratevel.app.data.TributeProof
import com.bratevel.app.data.isExpired
import com.bratevel.app.data.verifiedLoginSubscription
import com.bratevel.app.vpn.BrateVelService
import com.bratevel.app.vpn.ConfigResult
import com.bratevel.app.vpn.DirectSites
import com.bratevel.app.vpn.Location
import com.bratevel.app.vpn.StubReason
import com.bratevel.app.vpn.VpnState
import com.bratevel.app.vpn.VpnStatus
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Состояние экрана и все действия пользователя. Создаётся через `by viewModels()`,
 * поэтому берёт Graph из RumiApp, а не из конструктора.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every store and API used below is reached through this Graph. It is read once, when the view
     * model is built, and must stay declared before _state, whose initialState() already reads
     * prefs, sessions and tariffs through it.
     */
    val graph: Graph = RumiApp.graph(application)
    /**
     * The Application context outlives any Activity. It is used for permission checks, string
     * resources and the BrateVelService calls.
     */
    val ctx: Context = application
    /**
     * This is a getter, so each read goes back to graph.links instead of keeping a copy.
     */
    val links: AppLinks get() = graph.links

    /**
     * The starting value is built from stored prefs, the saved session, the cached tariffs and any
     * pending email code or checkout, before any init coroutine has run.
     */
    internal val _state = MutableStateFlow(initialState())
    /**
     * This is the read-only view for the UI. Each change in this class goes through _state.update
     * with copy, which retries the lambda if another update races it.
     */
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Без replay: событие получает только тот, кто собирает поток в этот момент. */
    internal val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16)
    /**
     * emit() launches the send in its own coroutine, so callers never suspend. With no collector
     * an event is lost; with a slow collector up to 16 events wait in the buffer.
     */
    val events: Flow<UiEvent> = _events.asSharedFlow()

    /** Поколение импорта ключа; результат импорта с другим номером отбрасывается. */
    var importOp: Long = 0L
    /**
     * This counter is raised by startLogin and cancelAccountLogin. Each login step compares the
     * number it started with against this one and stops quietly or through reportLoginError once
     * they differ.
     */
    var loginGeneration: Long = 0L
    /**
     * This counter is raised by purchase, completeCheckout, purchaseTribute and
     * invalidateCheckout. resumeCheckout only reads it, so a resume is dropped by any of those but
     * does not drop them.
     */
    var checkoutGeneration: Long = 0L
    /** Счётчик запросов открыть тарифы; ждать проверку маркета имеет смысл только последнему. */
    var marketNavigation: Long = 0L
    /**
     * This is the identity anchor taken when the current attempt began. finishTelegramLogin
     * prefers it to the anchor the session store holds now.
     */
    var loginIdentityAnchor: String? = null
    /**
     * This is the id of the stored login attempt. loginCurrent is false while it is null or no
     * longer current in graph.pendingLogin.
     */
    var loginAttemptId: String? = null
    /**
     * startLogin cancels this job before launching the next one. onAppForeground resumes a stored
     * login only while it is not active.
     */
    var accountLoginJob: Job? = null
    /** Ссылка, которую сейчас проверяет импорт. */
    var candidate: String? = null

    /**
     * Cancelled by each say(), so only the newest toast's timer can clear it.
     */
    private var toastJob: Job? = null
    /**
     * Returned to callers of refreshSilently while active, unless force is set.
     */
    private var silentJob: Job? = null
    /**
     * Passed as the previous job into the next refreshServersAfter.
     */
    private var serversJob: Job? = null
    /**
     * Cancelled by cancelImport after importOp has already moved on.
     */
    private var importJob: Job? = null
    /**
     * This holds whichever checkout or Tribute coroutine ran last. invalidateCheckout cancels it.
     */
    private var checkoutJob: Job? = null
    /**
     * Keeps syncSignedInAccount to one run at a time.
     */
    private var accountSyncJob: Job? = null
    /**
     * Joined by open() so sales sheets wait for the Play country lookup.
     */
    private var marketCheck: Job? = null
    /**
     * This waiter is set only while awaitNativeTelegramLogin is suspended. onProviderCallback
     * completes it with Returned, cancelAccountLogin with Cancelled, and it is set back to null
     * once the wait ends.
     */
    private var telegramWaiter: CompletableDeferred<LoginOutcome>? = null
    /**
     * Same role as telegramWaiter for the Google browser sign-in.
     */
    private var googleWaiter: CompletableDeferred<LoginOutcome>? = null

    /**
     * Each block is a separate coroutine in viewModelScope, so they run independently and are
     * cancelled together when the view model is cleared. Launch order does not decide which
     * finishes first.
     */
    init {
        viewModelScope.launch {
            // combine emits a new pair whenever either the status or the running flag changes. The
            // Ref starts as null and is kept by the one StatusCollector across all emissions.
            combine(VpnState.INSTANCE.status, VpnState.INSTANCE.serviceRunning, ::pairStatus)
                .collect(StatusCollector(this@AppViewModel, Ref.ObjectRef<VpnStatus?>()))
        }
        viewModelScope.launch {
            // A null access first resets access, daysLeft and expiresAt here. filterNotNull then
            // keeps that null away from AccessCollector, which only sees real values.
            graph.access
                .onEach { if (it == null) _state.update { s -> s.copy(access = Access.NONE, daysLeft = null, expiresAt = null) } }
                .filterNotNull()
                .collect(AccessCollector(this@AppViewModel))
        }
        viewModelScope.launch {
            // On each session end the account fields are resynced before CheckoutResetCollector
            // sees the emission.
            graph.sessionEnded.onEach { syncAccountState() }.collect(CheckoutResetCollector(this@AppViewModel))
        }
        viewModelScope.launch {
            // The cached config is read on the IO dispatcher. When one exists its locations fill
            // the country list before any network refresh; a null cache leaves the defaults.
            withContext(Dispatchers.IO) { ConfigCacheLoader(this@AppViewModel)() }?.let { applyLocations(it.locations) }
        }
        // The market check gates the plans sheet (see open), so it is kept as a job to wait on.
        marketCheck = viewModelScope.launch {
            // lookup turns a failure into null, so even a failed Play lookup marks the region as
            // checked. That lets open() stop waiting.
            val play = lookup { graph.playCountryLookup() as? String }
            _state.update { it.copy(playStoreCountry = play, playStoreRegionChecked = true) }
        }
        viewModelScope.launch {
            // A failed lookup gives a null country, which still goes through the suggestion and
            // state update below.
            val country = lookup { graph.countryLookup() as? String }
            // The first country seen decides the Russian-sites default once; a later choice wins.
            runCatching { graph.prefs.suggestRussianSitesCountry(country) }
            _state.update {
                it.copy(
                    connectionCountry = country,
                    russianSitesDirect = graph.prefs.getRussianSitesDirect(),
                    russianSitesSuggestion = graph.prefs.shouldSuggestRussianSites(it.phoneLanguage),
                )
            }
        }
        // Plans are only fetched after consent. The account is refreshed only when consent is
        // given and a session is also stored.
        if (consented()) loadPlans()
        // refreshAccount swallows its own errors, so a stale session cannot break construction.
        if (graph.sessions.get() != null && consented()) refreshAccount()
    }

    // ---- plumbing ---------------------------------------------------------------------------

    fun consented(): Boolean = graph.prefs.getDataConsent() >= Consent.VERSION

    /**
     * Each call replaces the shown toast and cancels the previous timer. For example, say("A") and
     * one second later say("B") leaves B on screen for a full TOAST_MS.
     */
    fun say(message: String) {
        _state.update { it.copy(toast = message) }
        toastJob?.cancel()
        toastJob = viewModelScope.launch {
            // The clear is skipped if another writer has changed the toast in the meantime.
            delay(TOAST_MS)
            _state.update { if (it.toast == message) it.copy(toast = null) else it }
        }
    }

    /**
     * Links go out as events, so the Activity that collects events opens them.
     */
    fun openUrl(url: String) = emit(UiEvent.OpenUrl(url))

    /**
     * Launching keeps callers on the main thread from suspending when the buffer is full.
     */
    private fun emit(event: UiEvent) {
        viewModelScope.launch { _events.emit(event) }
    }

    /**
     * The message of an ApiException or TelegramLoginException wins. A null message, or any other
     * exception, gives the fallback. For example, IOException("x") gives the fallback, not "x".
     */
    private fun message(error: Exception, fallback: String): String =
        (error as? ApiException)?.message ?: (error as? TelegramLoginException)?.message ?: fallback

    /**
     * CancellationException is rethrown so scope cancellation still stops the caller. Any other
     * Exception becomes null; Errors are not caught.
     */
    private suspend fun <T> lookup(block: suspend () -> T?): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    /**
     * The state flags and syncAccountState run even without consent. Everything after the consent
     * check talks to the service or servers.
     */
    fun onAppForeground() {
        _state.update {
            it.copy(
                consented = consented(),
                russianSitesDirect = graph.prefs.getRussianSitesDirect(),
                checkoutResumable = graph.pendingCheckout.get() != null,
                checkoutCanCancel = graph.pendingCheckout.get() != null,
            )
        }
        syncAccountState()
        if (!consented()) return
        // The service is asked to recheck itself after the app returns to the foreground.
        BrateVelService.recheck(ctx)
        refreshSilently()
        if (graph.sessions.get() != null) {
            refreshAccount()
            syncSignedInAccount()
        }
        // Written as != true so a null job also counts as not running. Foregrounding during a live
        // sign-in does not start a second one.
        if (accountLoginJob?.isActive != true) resumeLogin()
    }

    // ---- navigation and sheets --------------------------------------------------------------

    fun navigate(page: Page) {
        // The camera permission is read on every navigate, but the result is only used when the
        // target page is QR. Other pages keep the previous qr value, and every navigate closes the
        // sheet.
        val qr = if (ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            QrState.SCANNING
        } else {
            QrState.PERMISSION
        }
        _state.update { it.copy(page = page, sheet = null, qr = if (page == Page.QR) qr else it.qr) }
    }

    /** Opens a sheet, first loading what it shows; sales sheets wait for the market check. */
    fun open(sheet: Sheet) {
        when (sheet) {
            Sheet.PLANS, Sheet.INTERNATIONAL -> {
                // Without consent the consent sheet is shown instead, and nothing is loaded.
                if (!consented()) {
                    showSheet(Sheet.CONSENT)
                    return
                }
                loadPlans()
                // Each request takes a new number. For example, two quick taps take 1 and 2; once
                // the market check ends only the coroutine holding 2 still equals marketNavigation
                // and shows a sheet.
                val navigation = ++marketNavigation
                // The job is copied first. If marketCheck has already finished, join() returns at
                // once.
                val market = marketCheck
                viewModelScope.launch {
                    market?.join()
                    if (navigation == marketNavigation && consented()) showSheet(marketSheet(sheet))
                }
                return
            }
            // These sheets start loading their data and are shown at once, without waiting for the
            // load.
            Sheet.DEVICES -> refreshDevices()
            Sheet.APPS -> loadApps()
            Sheet.BYPASS -> refreshTraffic()
            Sheet.ADD_DEVICE -> _state.update { it.copy(deviceShareLink = graph.subscriptionUrl) }
            else -> Unit
        }
        showSheet(sheet)
    }

    fun showSheet(sheet: Sheet) = _state.update { it.copy(sheet = sheet) }

    fun closeSheet() = _state.update { it.copy(sheet = null) }

    /** International buyers who may pay through Tribute get its sheet instead of the plans. */
    fun marketSheet(requested: Sheet): Sheet {
        val st = _state.value
        // Only PLANS can be redirected; a request for INTERNATIONAL stays INTERNATIONAL.
        // Redirecting needs canUseTribute plus either the site offer or the international flag.
        return if (requested == Sheet.PLANS && st.canUseTribute && (st.siteTributeOffer || st.international)) {
            Sheet.INTERNATIONAL
        } else {
            requested
        }
    }

    /** true, если назад было куда: закрыт лист или открыта главная. */
    fun back(): Boolean {
        // A sheet is closed before the page changes, so one back press undoes one layer.
        val st = _state.value
        return when {
            st.sheet != null -> {
                _state.update { it.copy(sheet = null) }
                true
            }
            st.page != Page.HOME -> {
                _state.update { it.copy(page = Page.HOME) }
                true
            }
            else -> false
        }
    }

    /**
     * Tapping the open entry closes it, and tapping another one switches to it.
     */
    fun toggleFaq(index: Int) = _state.update { it.copy(faq = if (it.faq == index) null else index) }

    fun openSupport() = openUrl(links.supportTelegram)

    /**
     * An empty terms link does nothing.
     */
    fun openTerms() = links.termsWebsite.takeIf { it.isNotEmpty() }?.let(::openUrl)

    fun openPrivacy() = openUrl(links.privacyWebsite)

    fun openAppSettings() = emit(UiEvent.OpenSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS))

    fun openVpnSettings() = emit(UiEvent.OpenSettings(Settings.ACTION_VPN_SETTINGS))

    // ---- consent ----------------------------------------------------------------------------

    fun acceptConsent() {
        // The version is stored first so the consented() checks in the calls below pass. Only the
        // consent sheet is closed; any other open sheet stays.
        graph.prefs.setDataConsent(Consent.VERSION)
        _state.update { it.copy(consented = true, sheet = if (it.sheet == Sheet.CONSENT) null else it.sheet) }
        loadPlans()
        refreshSilently()
        if (graph.sessions.get() != null) refreshAccount()
        // syncSignedInAccount does its own session check.
        syncSignedInAccount()
    }

    /** Without consent the VPN may not run, so it is stopped and pending sales are dropped. */
    fun withdrawConsent() {
        // Storing 0 makes consented() false everywhere before the tunnel, checkout and login are
        // torn down.
        graph.prefs.setDataConsent(0)
        BrateVelService.disconnect(ctx)
        invalidateCheckout()
        cancelAccountLogin()
        _state.update { it.copy(consented = false, sheet = null) }
    }

    // ---- VPN --------------------------------------------------------------------------------

    /** The main toggle: stops a running tunnel, otherwise connects once consent and a key exist. */
    fun onLaunch() {
        // Any active or starting state makes the button stop the tunnel. DISCONNECTING is ignored
        // so a tap during shutdown does not connect again.
        when (_state.value.vpn) {
            Connection.CONNECTED, Connection.CONNECTING, Connection.RECONNECTING -> {
                BrateVelService.disconnect(ctx)
                return
            }
            Connection.DISCONNECTING -> return
            else -> Unit
        }
        if (!consented()) {
            showSheet(Sheet.CONSENT)
            return
        }
        if (graph.subscriptionUrl == null) {
            // Without a key, signed-in users go to the plans and guests to the ways of getting
            // one.
            if (_state.value.accountSignedIn) open(Sheet.PLANS) else showSheet(Sheet.WAYS)
            return
        }
        // An expired key sends the user to the plans instead of connecting.
        if (_state.value.access.isExpired()) {
            open(Sheet.PLANS)
            return
        }
        val permission = try {
            // VpnService.prepare returns an Intent when the user still has to allow the VPN, and
            // null when it is already allowed. An exception is treated like null, so connectNow
            // runs.
            VpnService.prepare(ctx)
        } catch (_: Exception) {
            null
        }
        if (permission != null) {
            // connectNow waits for onVpnPermissionResult.
            emit(UiEvent.RequestVpnPermission(permission))
            return
        }
        connectNow()
    }

    fun onVpnPermissionResult(granted: Boolean) {
        if (granted) {
            connectNow()
        } else {
            // A refusal shows DENIED with a hint and does not connect.
            _state.update { it.copy(vpn = Connection.DENIED, vpnDetail = "Разрешите RUMI создать соединение.") }
        }
    }

    private fun connectNow() {
        // The notification permission is asked once, with the first connection.
        if (!graph.prefs.getNotificationsAsked()) {
            // The flag is stored before the event is sent, so the request is made at most once
            // even if no one collects the event.
            graph.prefs.setNotificationsAsked(true)
            emit(UiEvent.RequestNotifications)
        }
        // The stored location id, which may be null, picks the country.
        BrateVelService.connect(ctx, graph.prefs.getLocationId())
    }

    /** A running tunnel is started again so that changed settings take effect. */
    private fun reloadVpn() {
        // A stopped tunnel is left alone; the new settings apply on its next connect.
        if (VpnState.INSTANCE.serviceRunning.value) BrateVelService.connect(ctx, graph.prefs.getLocationId())
    }

    /**
     * Non-blank error text wins. Otherwise any error code gives a generic line, and no code gives
     * null. For example, ("E1", " ") gives the generic line and (null, "timeout") gives "timeout".
     */
    fun detailFor(errorCode: String?, error: String?): String? =
        error?.takeIf { it.isNotBlank() } ?: errorCode?.let { "Не получилось подключиться" }

    /**
     * deviceLimit and trafficUpdatedAt keep their old values when the access has no limit or a
     * checkedAt of 0.
     */
    fun applyAccess(access: KeyAccess) {
        _state.update {
            it.copy(
                access = access.access(),
                daysLeft = access.daysLeft(),
                expiresAt = access.expiresAt,
                bypassAvailable = access.hasBypassChannel,
                trafficGb = access.bypassLeftGb,
                trafficTotalGb = access.bypassTotalGb,
                deviceLimit = access.deviceLimit ?: it.deviceLimit,
                trafficUpdatedAt = access.checkedAt.takeIf { checked -> checked > 0L } ?: it.trafficUpdatedAt,
            )
        }
    }

    /**
     * Fetches the key's configs and details again and stores the access they give. Without force
     * a refresh already running is returned instead of a new one. A background refresh leaves the
     * server list's progress and message alone; with reloadVpn a running tunnel is started again
     * when the server list changed.
     */
    fun refreshSilently(force: Boolean = false, background: Boolean = false, reloadVpn: Boolean = false): Job? {
        // No key or no consent means no job, and the caller gets null.
        val url = graph.subscriptionUrl ?: return null
        if (!consented()) return null
        // Unless force is set, an active refresh is handed back instead of a new one.
        silentJob?.takeIf { !force && it.isActive }?.let { return it }
        // The import generation is captured, so a key changed or imported meanwhile drops this
        // result at the check below.
        val generation = importOp
        if (!background) _state.update { it.copy(serversRefreshing = true) }
        val job = viewModelScope.launch {
            var failure: String? = null
            try {
                // persist = true stores the fetched configs at once, unlike checkAndCommit, which
                // stages them first.
                val configs = graph.configs.fetch(url, persist = true)
                val info = graph.keyInfo.info(url)
                if (url != graph.subscriptionUrl || generation != importOp) return@launch
                // accessFrom gives null when neither configs nor info are usable. Then the stored
                // access stays as it was.
                accessFrom(configs, info, null, null, graph.access.value)?.let(graph::saveAccess)
                // The ids are taken before and after applyLocations. For example, [auto, de, nl]
                // becoming [auto, de] counts as a change and, with reloadVpn, restarts a running
                // tunnel.
                val before = _state.value.countries.map { it.id }
                (configs as? ConfigResult.Ok)?.let { applyLocations(it.locations) }
                // An Ok result leaves failure null, so the finally clears any old message.
                failure = (configs as? ConfigResult.Failed)?.message ?: (configs as? ConfigResult.Stub)?.reason?.text
                _state.update { it.copy(serversRefreshSucceeded = configs is ConfigResult.Ok) }
                if (reloadVpn && configs is ConfigResult.Ok && before != _state.value.countries.map { it.id }) reloadVpn()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failure = message(e, "Нет связи с сервером подписки")
                _state.update { it.copy(serversRefreshSucceeded = false) }
            } finally {
                // finally also runs on the early return above and on cancellation, so the spinner
                // never stays on. Background refreshes never touch it.
                if (!background) _state.update { it.copy(serversRefreshing = false, serversRefreshMessage = failure) }
            }
        }
        silentJob = job
        return job
    }

    // ---- countries --------------------------------------------------------------------------

    fun switchCountry(id: String) {
        // The id is saved before the reload, so the restarted tunnel reads the new choice.
        graph.prefs.setLocationId(id)
        _state.update { it.copy(country = id) }
        reloadVpn()
    }

    fun toggleFavoriteCountry(id: String) {
        val current = graph.prefs.getFavoriteCountryIds()
        // Membership is flipped: a present id is removed, an absent one is added.
        val next = if (id in current) current - id else current + id
        graph.prefs.setFavoriteCountryIds(next)
        _state.update { it.copy(favoriteCountryIds = next) }
    }

    fun setQuery(q: String) = _state.update { it.copy(query = q) }

    /** A request id comes from the home page, which is answered through serverRefreshReply. */
    fun refreshServers(requestId: String? = null) {
        val url = graph.subscriptionUrl
        // Without a key or consent, a waiting home-page request is answered with an error at once.
        if (url == null || !consented()) {
            requestId?.let { refreshServersReply(it, false) }
            return
        }
        _state.update { it.copy(serversRefreshing = true, serversRefreshMessage = null) }
        // The previous job and the generation are handed to refreshServersAfter together with the
        // URL.
        val previous = serversJob
        val generation = importOp
        val job = viewModelScope.launch { refreshServersAfter(previous, url, generation) }
        serversJob = job
        // The reply runs in its own coroutine, which is given the refresh job.
        if (requestId != null) viewModelScope.launch { replyAfterServerRefresh(job, requestId) }
    }

    /**
     * The home page matches the reply by requestId; the result is the text "success" or "error".
     */
    fun refreshServersReply(requestId: String, success: Boolean) =
        _state.update { it.copy(serverRefreshReply = ServerRefreshReply(requestId, if (success) "success" else "error")) }

    suspend fun orbitPingProfiles(): Map<String, List<OrbitPingTarget>> {
        // The cached config is read on the IO dispatcher; without a cache there is nothing to
        // ping.
        val cache = withContext(Dispatchers.IO) { ConfigCacheLoader(this@AppViewModel)() } ?: return emptyMap()
        // Bypass locations are skipped. Each location's index picks its config from the cache, and
        // associate keeps the last entry when two share an id.
        return cache.locations.filter { !it.isBypass }.associate { it.id to OrbitServerPings.targets(cache.configs[it.index]) }
    }

    private fun applyLocations(locations: List<Location>) {
        // Auto and bypass entries are dropped, and for a repeated id the first one wins. The
        // defaults of a fresh UiState always come first. For example, [auto, de, de, bypass] gives
        // the defaults followed by one de.
        val items = locations.filter { !it.isAuto && !it.isBypass }.distinctBy { it.id }
            .map { CountryItem(it.id, it.title, it.subtitle, it.code) }
        _state.update { it.copy(countries = UiState().countries + items) }
    }

    // ---- routing settings -------------------------------------------------------------------

    fun toggleRussianSitesDirect() = setRussianSitesDirect(!graph.prefs.getRussianSitesDirect())

    fun chooseRussianSitesSuggestion(enable: Boolean) = setRussianSitesDirect(enable)

    private fun setRussianSitesDirect(direct: Boolean) {
        // If saving fails, only the toast is shown. State and tunnel stay as they were.
        try {
            graph.prefs.setRussianSitesDirect(direct)
        } catch (_: Exception) {
            say(ctx.getString(R.string.russian_sites_save_error))
            return
        }
        // Any choice, from the toggle or the prompt, also retires the suggestion prompt.
        _state.update { it.copy(russianSitesDirect = direct, russianSitesSuggestion = false) }
        reloadVpn()
    }

    fun setSiteInput(text: String) = _state.update { it.copy(siteInput = text, siteError = null) }

    /** The typed site is normalized first; a refused one keeps the input and shows why. */
    fun addDirectSite() {
        try {
            // normalize throws a RuntimeException for input it refuses. Its message, or a
            // fallback, is shown and the input is kept.
            val site = DirectSites.normalize(_state.value.siteInput)
            graph.prefs.setDirectSites(graph.prefs.getDirectSites() + site)
        } catch (e: RuntimeException) {
            _state.update { it.copy(siteError = e.message ?: "Проверьте адрес сайта") }
            return
        }
        // The field is only cleared after the site is stored.
        _state.update { it.copy(siteInput = "", siteError = null) }
        sitesChanged()
    }

    fun removeDirectSite(site: String) = changeSites { graph.prefs.setDirectSites(graph.prefs.getDirectSites() - site) }

    fun setDirectSiteEnabled(site: String, enabled: Boolean) = changeSites { graph.prefs.setDirectSiteEnabled(site, enabled) }

    private fun changeSites(change: () -> Unit) {
        // Unlike addDirectSite, a failure does not return early. sitesChanged still runs so the
        // lists show what prefs actually hold. A null message clears siteError.
        try {
            change()
        } catch (e: RuntimeException) {
            _state.update { it.copy(siteError = e.message) }
        }
        sitesChanged()
    }

    /**
     * All three values are read back from prefs rather than from memory, then a running tunnel is
     * restarted.
     */
    private fun sitesChanged() {
        _state.update {
            it.copy(
                directSites = graph.prefs.getDirectSites(),
                disabledDirectSites = graph.prefs.getDisabledDirectSites(),
                siteRulesError = graph.prefs.getDirectSiteRulesError(),
            )
        }
        reloadVpn()
    }

    fun loadApps() {
        viewModelScope.launch {
            // Loading installed apps runs on the IO dispatcher.
            val apps = withContext(Dispatchers.IO) { InstalledAppsLoader(this@AppViewModel)() }
            _state.update { it.copy(apps = apps) }
        }
    }

    fun setAppsQuery(q: String) = _state.update { it.copy(appsQuery = q) }

    fun toggleExcludedApp(pkg: String) {
        // The stored set is flipped and saved before the state update and the tunnel reload.
        val current = graph.prefs.getExcludedApps()
        val next = if (pkg in current) current - pkg else current + pkg
        graph.prefs.setExcludedApps(next)
        _state.update { it.copy(excluded = next) }
        reloadVpn()
    }

    fun toggleBypass() {
        // The negation is read from prefs, not from UI state, so both cannot drift apart on
        // repeated taps.
        val next = !graph.prefs.getBypassEnabled()
        graph.prefs.setBypassEnabled(next)
        _state.update { it.copy(bypassEnabled = next) }
        reloadVpn()
    }

    fun refreshTraffic() {
        val url = graph.subscriptionUrl ?: return
        if (!consented()) return
        // The traffic check is dropped by refreshTrafficCheck if importOp changes after this
        // capture.
        _state.update { it.copy(trafficRefreshing = true, trafficError = null) }
        val generation = importOp
        viewModelScope.launch { refreshTrafficCheck(url, generation) }
    }

    // ---- key import -------------------------------------------------------------------------

    fun setManual(text: String) = _state.update { it.copy(manual = text, importError = null) }

    /** Imports what the manual field holds; an empty or foreign text is refused with its message. */
    fun importManual() = importLink(_state.value.manual, fromQr = false)

    fun requestCamera() = emit(UiEvent.RequestCamera)

    fun onCameraResult(granted: Boolean) = _state.update { it.copy(qr = if (granted) QrState.SCANNING else QrState.DENIED) }

    fun onQrResult(text: String) = importLink(text, fromQr = true)

    /**
     * Consent is checked before parsing. A Key from a QR scan returns to the home page first, a
     * Login token goes to the sign-in path, and Invalid marks the QR state only for scans.
     */
    private fun importLink(raw: String, fromQr: Boolean) {
        if (!consented()) {
            showSheet(Sheet.CONSENT)
            return
        }
        when (val parsed = SubscriptionKey.parse(raw)) {
            is SubscriptionKey.Parsed.Key -> {
                if (fromQr) _state.update { it.copy(page = Page.HOME) }
                beginImport(parsed)
            }
            is SubscriptionKey.Parsed.Login -> loginWithToken(parsed.token)
            is SubscriptionKey.Parsed.Invalid -> _state.update {
                it.copy(importError = parsed.message, importRetry = false, qr = if (fromQr) QrState.INVALID else it.qr)
            }
        }
    }

    /**
     * The parsed URL is imported without a draft. retryImport instead keeps refused text in the
     * manual field.
     */
    fun beginImport(key: SubscriptionKey.Parsed.Key) {
        startKeyImport(key.url, null, null, false)
    }

    fun retryImport(raw: String) {
        startKeyImport(raw, null, null, true)
    }

    fun cancelImport() {
        // The generation moves before the cancel, so a task past its last suspension point still
        // sees a stale op and commits nothing.
        importOp++
        importJob?.cancel()
        _state.update { it.copy(importState = ImportState.Idle) }
    }

    /** Checks the key the app already holds again, keeping the page and sheet as they are. */
    fun refreshSubscription(url: String) {
        // Only the key already in use is rechecked. refresh = true keeps page, sheet and manual
        // text in checkAndCommit.
        if (url != graph.subscriptionUrl || !consented()) return
        val op = beginChecking(SubscriptionKey.preview(url))
        val anchor = graph.sessions.getIdentityAnchor()
        importJob = viewModelScope.launch { keyImportTask(this@AppViewModel, url, anchor, op, null, true, null) }
    }

    /**
     * Starts importing raw as a new key. startAfterReplacement true connects once the key is in;
     * createExplicitDraft keeps a refused text in the manual field for editing.
     */
    fun startKeyImport(raw: String, sourceTrial: Boolean?, startAfterReplacement: Boolean?, createExplicitDraft: Boolean): Job? {
        val parsed = SubscriptionKey.parse(raw)
        val url = (parsed as? SubscriptionKey.Parsed.Key)?.url
        // Any result that is not a Key, including a Login link, is refused here. A Login parse has
        // no message of its own and shows NOT_RUMI.
        if (url == null) {
            val refused = (parsed as? SubscriptionKey.Parsed.Invalid)?.message ?: SubscriptionKey.NOT_RUMI
            _state.update { it.copy(importError = refused, manual = if (createExplicitDraft) raw else it.manual) }
            return null
        }
        // Records which link this import is checking.
        candidate = url
        val op = beginChecking(SubscriptionKey.preview(url))
        val anchor = graph.sessions.getIdentityAnchor()
        val job = viewModelScope.launch {
            keyImportTask(this@AppViewModel, url, anchor, op, null, false, sourceTrial)
            // The launch runs only if this import is still the newest one and its URL really
            // became the app's key.
            if (startAfterReplacement == true && op == importOp && graph.subscriptionUrl == url) onLaunch()
        }
        importJob = job
        return job
    }

    /** Starts a new import generation and shows the preview as being checked. */
    fun beginChecking(preview: String, fromQr: Boolean = false): Long {
        // The generation is raised before use, so each call returns a number no older import
        // holds.
        val op = ++importOp
        _state.update {
            it.copy(
                importState = ImportState.Checking(preview),
                importError = null,
                importRetry = false,
                page = if (fromQr) Page.HOME else it.page,
            )
        }
        return op
    }

    /**
     * Fetches the key's configs and details and, while op and stillCurrent still hold, makes it the
     * app's key. preview is the key's URL. A native target is bound first through activate; when
     * that refuses, nothing is stored. Failures throw ApiException for the caller to show.
     */
    internal suspend fun checkAndCommit(
        op: Long,
        preview: String,
        trial: Boolean?,
        precomputed: Pair<SubscriptionInfo, NativeTarget?>? = null,
        refresh: Boolean = false,
        previousBoundUrl: String? = null,
        bindNative: Boolean = false,
        expectedTarget: NativeTarget? = null,
        stillCurrent: () -> Boolean = { true },
        activate: (() -> String?)? = null,
    ): Boolean {
        val url = preview
        // The first generation check saves the network calls for an import that is already stale.
        if (op != importOp) return false
        val configs = graph.configs.fetch(url, persist = false)
        val info = graph.keyInfo.info(url)
        // A Failed result becomes an ApiException with status 0, marked NETWORK or HTTP by the
        // result's network flag.
        when (configs) {
            is ConfigResult.Failed -> throw ApiException(
                0,
                configs.message,
                kind = if (configs.network) ApiException.Kind.NETWORK else ApiException.Kind.HTTP,
            )
            // An ended or switched-off subscription is still this user's key; other stubs are not usable.
            is ConfigResult.Stub -> if (configs.reason !in KEPT_STUBS) throw ApiException(409, configs.reason.text)
            is ConfigResult.Ok -> Unit
        }
        // Only an Ok answer that says not found blocks the import; other info results let it go
        // on.
        if (info is KeyInfoApi.Result.Ok && !info.found) {
            throw ApiException(404, "Подписка не найдена. Проверьте ссылку в Telegram-боте.")
        }
        // The second check, after the network, also asks the caller through stillCurrent, for
        // example the checkout generation.
        if (op != importOp || !stillCurrent()) return false
        // A bound key needs its target staged under the anchor it was prepared with.
        if (bindNative && expectedTarget != null) {
            val receipt = graph.nativeTargets.get(expectedTarget.userId)
            // The staged receipt must exist, hold the same target, and have previousBoundUrl equal
            // to its owner or commit anchor. Otherwise the import quietly returns false.
            if (receipt?.target != expectedTarget || previousBoundUrl !in setOf(receipt.ownerAnchor, receipt.commitAnchor)) return false
        }
        // activate runs only after every check has passed; a null result stops the import before
        // anything is stored.
        if (activate != null && activate() == null) throw ApiException(409, "Продолжите проверку точной подписки")
        // Old access values are only carried over when the same URL is committed again, so a new
        // key does not inherit another key's limits.
        val previous = graph.access.value.takeIf { graph.subscriptionUrl == url }
        graph.subscriptionUrl = url
        // The assignment is read back. If the store did not keep the URL, the import fails with
        // 503 before the configs are committed.
        if (graph.subscriptionUrl != url) throw ApiException(503, "Не удалось сохранить подписку. Попробуйте ещё раз")
        // The configs fetched with persist = false are only made current here.
        graph.configs.commitPending(url)
        graph.saveAccess(accessFrom(configs, info, trial, precomputed?.first?.subscription, previous))
        (configs as? ConfigResult.Ok)?.let { ok ->
            applyLocations(ok.locations)
            // A pinned country the new key lacks would leave nothing to connect to.
            if (_state.value.countries.none { it.id == _state.value.country }) switchCountry("auto")
        }
        // A refresh keeps manual text, page and sheet. A new import clears the field, goes home
        // and closes the sheet.
        _state.update {
            it.copy(
                keyPreview = SubscriptionKey.preview(url),
                importState = ImportState.Idle,
                importError = null,
                importRetry = false,
                manual = if (refresh) it.manual else "",
                page = if (refresh) it.page else Page.HOME,
                sheet = if (refresh) it.sheet else null,
                accountConnected = hasBoundAccount(),
            )
        }
        return true
    }

    private fun accessFrom(
        configs: ConfigResult,
        info: KeyInfoApi.Result,
        trial: Boolean?,
        subscription: SubscriptionDto?,
        previous: KeyAccess?,
    ): KeyAccess? {
        // accessFrom gives null only when configs are neither Ok nor Stub and info is not Ok.
        val ok = configs as? ConfigResult.Ok
        val stub = configs as? ConfigResult.Stub
        val found = info as? KeyInfoApi.Result.Ok
        if (ok == null && stub == null && found == null) return null
        val meta = ok?.meta ?: stub?.meta
        val announce = meta?.announce?.let { BypassAnnounce.INSTANCE.parse(it) }
        // An expired or traffic stub reads as EXPIRED and a disabled one as DISABLED. Otherwise
        // the server status or the previous status is used.
        val status = when (stub?.reason) {
            StubReason.EXPIRED, StubReason.TRAFFIC -> "EXPIRED"
            StubReason.DISABLED -> "DISABLED"
            else -> found?.status ?: previous?.status
        }
        return KeyAccess(
            expiresAt = found?.expiresAt ?: meta?.expireSec?.takeIf { it > 0 }?.let { it * 1000 } ?: previous?.expiresAt,
            status = status,
            isTrial = trial ?: subscription?.isTrial ?: previous?.isTrial,
            bypassLeftGb = announce?.first ?: previous?.bypassLeftGb,
            bypassTotalGb = announce?.second ?: previous?.bypassTotalGb,
            hasBypassChannel = ok?.locations?.any { it.isBypass } ?: previous?.hasBypassChannel ?: false,
            deviceLimit = subscription?.deviceLimit?.takeIf { it > 0 } ?: previous?.deviceLimit,
            checkedAt = System.currentTimeMillis(),
        )
    }

    /** Fingerprint of a key, stored as the session key tag of the key that came with the account. */
    fun keyTag(url: String): String? = CheckoutProof.keyFingerprint(url)

    /** The signed-in account has native targets, so its key goes through the bound path. */
    fun currentNativeContext(): Boolean {
        // Without a session there is no native context.
        val userId = graph.sessions.get()?.userId ?: return false
        return graph.nativeTargets.hasActiveBinding() || graph.nativeTargets.hasContext(userId)
    }

    /** The account's subscription, read through its latest native target when it has one. */
    suspend fun accountSubscription(): Pair<SubscriptionInfo, NativeTarget?> {
        // An account without a stored receipt is read through the plain account API with no
        // target. With a receipt the subscription must pass verified(), or the call fails with
        // 409.
        val userId = graph.sessions.get()?.userId
        val receipt = userId?.let { graph.nativeTargets.get(it) }
            ?: return graph.account.subscription() to null
        val info = graph.checkout.target(receipt.target).verified(receipt.target)
            ?: throw ApiException(409, "Продолжите проверку точной подписки")
        return info to receipt.target
    }

    fun prepareNativeTarget(target: NativeTarget, key: String, legacyAccount: String, nodeScope: String) {
        // A refused stage stops the caller with 409 before any key is stored.
        if (!graph.nativeTargets.stage(target, key, legacyAccount, nodeScope)) {
            throw ApiException(409, "Продолжите проверку точной подписки")
        }
    }

    // ---- account ----------------------------------------------------------------------------

    /** The account is signed in and the app's key is the one that came with it. */
    fun hasBoundAccount(): Boolean {
        // The key must exist, a session must be saved, and the stored tag must equal this key's
        // fingerprint.
        val url = graph.subscriptionUrl ?: return false
        return graph.sessions.get() != null && graph.prefs.getSessionKeyTag() == keyTag(url)
    }

    /**
     * The name is the first of firstName, username and email that is not null. homeTrialEligible
     * can only be cleared here, never set.
     */
    private fun syncAccountState() {
        val session = graph.sessions.get()
        _state.update {
            it.copy(
                accountSignedIn = session != null,
                accountDisplayName = session?.let { s -> s.firstName ?: s.username ?: s.email },
                accountConnected = hasBoundAccount(),
                homeTrialEligible = it.homeTrialEligible && session != null,
            )
        }
    }

    /**
     * Errors from me() or trial() are swallowed. If me() fails, trial() is skipped and eligibility
     * stays as it was, but syncAccountState still runs.
     */
    private fun refreshAccount() {
        viewModelScope.launch {
            try {
                graph.account.me()
                val trial = graph.account.trial()
                _state.update { it.copy(homeTrialEligible = trial.isAvailable) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
            syncAccountState()
        }
    }

    /** Brings the signed-in account's subscription in when the app holds no key yet. */
    fun syncSignedInAccount() {
        // Nothing starts without a session or consent, or while a sync is still active.
        if (graph.sessions.get() == null || !consented() || accountSyncJob?.isActive == true) return
        accountSyncJob = viewModelScope.launch { SyncSignedInAccount(this@AppViewModel).run() }
    }

    fun openLoginIfNeeded() {
        // Only guests get the login sheet, and their earlier skip is reset.
        if (graph.sessions.get() == null) _state.update { it.copy(sheet = Sheet.LOGIN, guestEntrySkipped = false) }
    }

    /** The guest goes on without an account. */
    fun skipLogin() = _state.update { it.copy(guestEntrySkipped = true, sheet = null) }

    /** Forgets the key and the session: the tunnel stops and every key-bound store is wiped. */
    fun logout() {
        // The tunnel, the sign-in and the checkout stop first. The raised importOp then drops any
        // running import or refresh before the key is forgotten.
        BrateVelService.disconnect(ctx)
        cancelAccountLogin()
        invalidateCheckout()
        importOp++
        viewModelScope.launch {
            // The server logout runs before forgetKey. The state rebuild below only follows when
            // it returns.
            graph.account.logout()
            graph.forgetKey()
            // The state is rebuilt from the now empty stores. The sheet is forced null, whereas
            // initialState alone would open the consent sheet for users without consent.
            _state.value = initialState().copy(sheet = null)
        }
    }

    fun setLoginEmail(email: String) = _state.update { it.copy(loginEmail = email, loginError = null) }

    /**
     * Only digits are kept, at most six. For example, "12a34 567" becomes "123456".
     */
    fun setLoginCode(code: String) = _state.update { it.copy(loginCode = code.filter(Char::isDigit).take(6), loginError = null) }

    fun setRegistrationDocumentAccepted(slug: String, accepted: Boolean) = _state.update {
        it.copy(
            acceptedRegistrationDocuments = if (accepted) it.acceptedRegistrationDocuments + slug else it.acceptedRegistrationDocuments - slug,
            loginError = null,
        )
    }

    /** Back from the code to the address: the sent code is forgotten. */
    fun resetEmailCode() {
        // The stored code is removed, so a later email-code link counts as stale.
        graph.emailCode.clear()
        _state.update { it.copy(emailCodeSent = false, emailResendAt = 0L, loginCode = "", sheet = Sheet.LOGIN) }
    }

    /**
     * Asks the server to mail a code. A new address needs the legal documents the server names;
     * they come back as registrationDocuments and are sent once all of them are accepted.
     */
    fun sendEmailCode() {
        val email = _state.value.loginEmail.trim()
        // Consent is checked before the empty address, so a user without consent sees the consent
        // sheet first.
        if (!consented()) {
            showSheet(Sheet.CONSENT)
            return
        }
        if (email.isEmpty()) {
            _state.update { it.copy(loginError = "Введите почту") }
            return
        }
        startLogin(emailLogin = true) { _, _ ->
            val snapshot = _state.value
            // Every required document must be accepted. For example, required [terms, privacy]
            // with only terms accepted gives 1 against 2, and the send fails with 400.
            val documents = snapshot.registrationDocuments.filter { it in snapshot.acceptedRegistrationDocuments }
            if (documents.size != snapshot.registrationDocuments.size) {
                ApiErrors.fail(400, "Подтвердите документы регистрации перед входом")
            }
            val sent = graph.account.requestEmailCode(email, documents)
            val now = System.currentTimeMillis()
            // The server's seconds become absolute milliseconds. For example, now = 1000 and
            // resendAfter = 60 give resendAt = 61000.
            val pending = PendingEmailCode(email, true, now, now + sent.resendAfter * 1000, now + sent.expiresIn * 1000)
            // The save result is not checked; the code sheet opens anyway.
            graph.emailCode.save(pending)
            _state.update {
                it.copy(
                    emailCodeSent = true,
                    emailResendAt = pending.resendAt,
                    loginCode = "",
                    emailRegistrationRequired = false,
                    sheet = Sheet.EMAIL,
                )
            }
        }
    }

    /** Checks the mailed code and completes the sign-in through a stored login attempt. */
    fun verifyEmailCode() {
        val email = _state.value.loginEmail.trim()
        val code = _state.value.loginCode.trim()
        // A code of any other length is refused before a network call.
        if (code.length != 6) {
            _state.update { it.copy(loginError = "Введите код из письма") }
            return
        }
        startLogin(emailLogin = true) { gen, key ->
            val attempt = beginAttempt("email", key)
            val auth = graph.account.verifyEmailCode(email, code)
            // A sign-in replaced meanwhile leaves without staging the tokens it received.
            if (gen != loginGeneration) return@startLogin
            // A failed stage asks for a fresh start with 409.
            val pending = graph.pendingLogin.stage(attempt.attemptId, auth) ?: ApiErrors.fail(409, restartText())
            completePendingLogin(pending, gen)
        }
    }

    fun loginWithTelegram() = startProviderLogin(google = false)

    fun loginWithGoogle() = startProviderLogin(google = true)

    private fun startProviderLogin(google: Boolean) {
        if (!consented()) {
            showSheet(Sheet.CONSENT)
            return
        }
        startLogin(emailLogin = false) { gen, key ->
            beginAttempt(if (google) "google" else "telegram", key, pollable = true)
            _state.update { it.copy(loginRetryProviderGoogle = google) }
            loginWithProvider(google, gen, key.orEmpty())
        }
    }

    /** A signed-in user approves a login started elsewhere; a guest signs in with the token. */
    private fun loginWithToken(token: String) {
        // A signed-in user approves the other device and stays signed in. A guest starts a qr
        // attempt whose poll token is kept for TOKEN_SECONDS.
        if (graph.sessions.get() != null) {
            viewModelScope.launch {
                try {
                    graph.account.confirmToken(token)
                    say("Вход на другом устройстве подтверждён")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    say(message(e, "Не удалось подтвердить вход"))
                }
            }
            return
        }
        startLogin(emailLogin = false) { gen, key ->
            val attempt = beginAttempt("qr", key, pollable = true)
            // The token is attached to the stored attempt before polling, so a restart can resume
            // it.
            val stored = graph.pendingLogin.attachPollToken(attempt.attemptId, token, TOKEN_SECONDS)
                ?: ApiErrors.fail(409, "Не удалось сохранить вход. Попробуйте ещё раз")
            pollSavedLogin(stored, gen, key.orEmpty())
        }
    }

    /** Picks up a stored sign-in that the app was stopped in the middle of. */
    fun resumeLogin() {
        // Resuming needs a stored reservation with either staged tokens or a poll token.
        val attempt = graph.pendingLogin.reservation() ?: return
        val pending = graph.pendingLogin.get()
        if (pending == null && attempt.pollToken == null) return
        startLogin(emailLogin = false) { gen, key ->
            loginAttemptId = attempt.attemptId
            loginIdentityAnchor = attempt.identityAnchor
            resumePendingLogin(pending, attempt, key.orEmpty(), gen)
        }
    }

    private fun startLogin(emailLogin: Boolean, action: suspend (Long, String?) -> Unit) {
        // The old job is cancelled and the generation raised, so the old job's steps fail
        // loginCurrent and the generation checks.
        accountLoginJob?.cancel()
        val gen = ++loginGeneration
        // The key at start is captured. Steps compare it later to see whether the key changed
        // under the sign-in.
        val key = graph.subscriptionUrl
        _state.update {
            // An email sign-in sets emailLoginInProgress; every other kind sets
            // accountLoginPending.
            it.copy(loginError = null, emailLoginInProgress = emailLogin, accountLoginPending = !emailLogin)
        }
        accountLoginJob = viewModelScope.launch { runLoginAttempt(this@AppViewModel, action, gen, key) }
    }

    private fun beginAttempt(method: String, key: String?, pollable: Boolean = false): LoginAttempt {
        // The anchor is read before the attempt is stored and is kept as loginIdentityAnchor.
        val anchor = graph.sessions.getIdentityAnchor()
        // A failed store stops the sign-in with 503 before anything is sent to the server.
        val attempt = graph.pendingLogin.begin(anchor, key, null, method, pollable)
            ?: ApiErrors.fail(503, "Не удалось безопасно сохранить попытку входа")
        loginAttemptId = attempt.attemptId
        loginIdentityAnchor = anchor
        return attempt
    }

    private fun restartText(): String = ctx.getString(R.string.login_restart_fresh)

    /** The sign-in of request is still the current one and the key it began with is unchanged. */
    fun loginCurrent(request: Long, session: String): Boolean =
        request == loginGeneration && session == graph.subscriptionUrl.orEmpty() &&
            loginAttemptId?.let(graph.pendingLogin::isCurrent) == true

    /** Telegram's in-app sign-in is not used in builds for the store. */
    fun useTelegramBotForPlay(): Boolean = !BuildConfig.DIRECT_SITE_APK

    fun reportLoginError(error: Exception, generation: Long, key: String?, anchor: String? = null) {
        // Errors from a replaced sign-in are not shown.
        if (generation != loginGeneration) return
        // Only a 428 carries the list of required documents, read from the raw detail.
        val documents = (error as? ApiException)?.takeIf { it.status == 428 }
            ?.let { RegistrationDocuments.INSTANCE.required(it.detailRaw) }.orEmpty()
        // A key or account that changed under the sign-in asks for a fresh start.
        val moved = key != graph.subscriptionUrl || (anchor != null && anchor != graph.sessions.getIdentityAnchor() && graph.sessions.get() == null)
        // A moved key or account shows the restart text instead of the server's message.
        val text = if (moved) restartText() else message(error, "Не удалось войти. Попробуйте ещё раз")
        // An empty document list keeps the earlier list and flag. The recovery flag shows whether
        // staged tokens remain.
        _state.update {
            it.copy(
                loginError = text,
                emailRegistrationRequired = documents.isNotEmpty() || it.emailRegistrationRequired,
                registrationDocuments = documents.ifEmpty { it.registrationDocuments },
                externalLoginHandedOff = false,
                telegramLoginCompleting = false,
                loginRecoveryAvailable = graph.pendingLogin.get() != null,
            )
        }
    }

    fun cancelAccountLogin() {
        // Raising the generation first makes steps that are still running fail their checks even
        // before the cancel reaches them.
        loginGeneration++
        accountLoginJob?.cancel()
        accountLoginJob = null
        // Completing the waiters wakes any suspended await with Cancelled, so it ends without
        // finishing the login.
        telegramWaiter?.complete(LoginOutcome.Cancelled)
        googleWaiter?.complete(LoginOutcome.Cancelled)
        // The stored attempt and both providers' states are wiped, so resumeLogin finds nothing
        // afterwards.
        loginAttemptId?.let { graph.pendingLogin.clear(it) }
        graph.telegramLogin.clear()
        graph.googleLogin.clear()
        loginAttemptId = null
        loginIdentityAnchor = null
        _state.update {
            it.copy(
                accountLoginPending = false,
                externalLoginHandedOff = false,
                emailLoginInProgress = false,
                telegramLoginCompleting = false,
                loginRecoveryAvailable = false,
            )
        }
    }

    /** Polls the attempt's token until the sign-in is confirmed, expires or is replaced. */
    suspend fun pollSavedLogin(attempt: LoginAttempt, gen: Long, key: String) {
        // An attempt without a poll token cannot be polled and asks for a restart.
        val token = attempt.pollToken ?: ApiErrors.fail(409, restartText())
        // If the generation or key changes, the loop ends quietly without an error.
        while (gen == loginGeneration && key == graph.subscriptionUrl.orEmpty()) {
            // A refused beginPoll is treated as an expired sign-in.
            if (!graph.pendingLogin.beginPoll(attempt.attemptId)) ApiErrors.fail(410, "Время входа истекло. Начните вход заново")
            val result = try {
                graph.account.pollToken(token)
            } catch (e: Exception) {
                // On a request failure the attempt is marked pending again, the same call the
                // Pending branch makes, before the error propagates.
                graph.pendingLogin.pollPending(attempt.attemptId)
                throw e
            }
            when (result) {
                is PollResult.Done -> {
                    val pending = graph.pendingLogin.stage(attempt.attemptId, result.auth) ?: ApiErrors.fail(409, restartText())
                    completePendingLogin(pending, gen)
                    return
                }
                PollResult.Pending -> {
                    graph.pendingLogin.pollPending(attempt.attemptId)
                    // Polls are spaced by POLL_MS plus the request time.
                    delay(POLL_MS)
                }
                PollResult.Expired -> {
                    // The stored attempt is cleared before the error, so a restart begins clean.
                    graph.pendingLogin.clear(attempt.attemptId)
                    ApiErrors.fail(410, "Время входа истекло. Начните вход заново")
                }
            }
        }
    }

    /**
     * Ends a sign-in whose tokens are staged: the account's subscription is read with the new
     * token, the session is saved only while the identity anchor is unchanged, and the
     * subscription that came with the account becomes the app's key.
     */
    suspend fun completePendingLogin(pending: PendingLogin, gen: Long) {
        // The first check saves the subscription request for a replaced sign-in.
        if (gen != loginGeneration) return
        val info = graph.account.subscriptionForLogin(pending.auth)
        val current = graph.subscriptionUrl
        // An attempt that began with a key fingerprint needs the current key to match it,
        // otherwise 409. An attempt without one expects no key.
        val expected = if (pending.keyFingerprint == null) null else current?.takeIf { keyTag(it) == pending.keyFingerprint }
        if (pending.keyFingerprint != null && expected == null) ApiErrors.fail(409, restartText())
        val url = verifiedLoginSubscription(info, expected)
        // The attempt is marked prepared with the chosen URL and target before the session is
        // saved.
        val prepared = graph.pendingLogin.markPrepared(pending.attemptId, url, pending.nativeTarget) ?: ApiErrors.fail(409, restartText())
        // The second check after the network stops before anything lasting is written.
        if (gen != loginGeneration) return
        // The session is saved only while the identity anchor has not moved; otherwise the user
        // must restart.
        if (!graph.sessions.saveDurablyIfAnchorCurrent(prepared.auth, prepared.identityAnchor, prepared.commitAnchor)) {
            ApiErrors.fail(409, restartText())
        }
        graph.pendingLogin.clear(prepared.attemptId)
        // The pending code is only cleared for email sign-ins.
        if (prepared.method == "email") graph.emailCode.clear()
        loginAttemptId = null
        syncAccountState()
        // The revision counter rises once per completed sign-in, so observers can react exactly
        // once.
        _state.update {
            it.copy(
                sheet = null,
                loginCode = "",
                emailCodeSent = false,
                emailRegistrationRequired = false,
                registrationDocuments = emptyList(),
                loginError = null,
                loginRecoveryAvailable = false,
                loginCompletedRevision = it.loginCompletedRevision + 1,
            )
        }
        refreshAccount()
        // An account without a subscription ends here, signed in but with the key unchanged.
        if (url == null) return
        // The tag is stored before the import, so hasBoundAccount holds as soon as the key is
        // committed.
        graph.prefs.setSessionKeyTag(keyTag(url))
        // The same key only gets a forced refresh. A different one is imported with the account's
        // trial flag, and join waits for that import.
        if (url == current) {
            refreshSilently(force = true)
            syncAccountState()
        } else {
            startKeyImport(url, info.subscription?.isTrial, null, false)?.join()
        }
    }

    /** Opens Telegram's sign-in and waits for its callback; false hands over to the bot flow. */
    suspend fun awaitNativeTelegramLogin(pending: PendingTelegramLogin, request: Long, session: String, fallbackToBot: Boolean): Boolean {
        // When the target cannot be built, the error is rethrown unless fallback is allowed. With
        // fallback the state is cleared and false hands over to the bot.
        val target = try {
            graph.telegramLogin.authorizationTarget(pending)
        } catch (e: TelegramLoginException) {
            if (!fallbackToBot) throw e
            graph.telegramLogin.clear(pending.state)
            return false
        }
        // A replaced sign-in returns true, since there is nothing to fall back to.
        if (!loginCurrent(request, session)) return true
        val waiter = CompletableDeferred<LoginOutcome>()
        // The waiter is stored before the event is sent, so a fast callback already finds it.
        telegramWaiter = waiter
        _state.update { it.copy(externalLoginHandedOff = true) }
        _events.emit(UiEvent.OpenTelegramLogin(target.primaryUrl, target.fallbackUrl))
        val outcome = TelegramLoginCallback(waiter)()
        // Cleared once the wait ends. A Cancelled outcome ends the login without finishing it.
        telegramWaiter = null
        if (outcome is LoginOutcome.Returned) finishTelegramLogin(outcome.uri, request, session)
        return true
    }

    private suspend fun finishTelegramLogin(uri: Uri, request: Long, session: String) {
        val callback = try {
            // The stored anchor of the attempt wins; the session store's anchor is only used when
            // none was kept.
            graph.telegramLogin.claimCallback(uri, loginIdentityAnchor ?: graph.sessions.getIdentityAnchor(), session)
        } catch (e: TelegramLoginException) {
            // A failed claim clears the state it had already claimed, if any.
            e.claimedState?.let(graph.telegramLogin::clear)
            throw e
        }
        _state.update { it.copy(telegramLoginCompleting = true) }
        // A failed exchange or sign-in clears the claimed attempt too, so a new one can begin.
        val auth = try {
            val idToken = graph.telegramLogin.exchange(callback)
            graph.account.telegramOidcLogin(idToken, callback.pending.acceptedDocuments)
        } finally {
            graph.telegramLogin.clear(callback.pending.state)
        }
        // A replaced sign-in leaves after the exchange without staging tokens.
        if (!loginCurrent(request, session)) return
        // A missing attempt id or a failed stage both ask for a restart with 409.
        val pending = graph.pendingLogin.stage(loginAttemptId ?: ApiErrors.fail(409, restartText()), auth)
            ?: ApiErrors.fail(409, restartText())
        completePendingLogin(pending, request)
    }

    /** Opens Google's page in the browser and waits for the app callback it ends with. */
    suspend fun awaitNativeGoogleLogin(login: PendingGoogleLogin, request: Long, session: String, authorizeUrl: String) {
        // The login must still be current and belong to the stored attempt.
        if (!loginCurrent(request, session) || login.attemptId != loginAttemptId) return
        val waiter = CompletableDeferred<LoginOutcome>()
        googleWaiter = waiter
        _state.update { it.copy(externalLoginHandedOff = true) }
        // The page is opened through the same event as other links.
        _events.emit(UiEvent.OpenUrl(authorizeUrl))
        val outcome = GoogleLoginCallback(waiter)()
        googleWaiter = null
        if (outcome is LoginOutcome.Returned) finishGoogleLogin(outcome.uri, request, session)
    }

    private suspend fun finishGoogleLogin(uri: Uri, request: Long, session: String) {
        // The stored reservation supplies the attempt and its anchor; without it the callback
        // cannot be claimed.
        val attempt = graph.pendingLogin.reservation() ?: ApiErrors.fail(409, restartText())
        // An empty session string becomes null for the claim.
        val callback = graph.googleLogin.claim(uri, attempt, attempt.identityAnchor, session.ifEmpty { null })
        val auth = graph.account.googleExchange(callback)
        // The Google state is cleared once the exchange returns.
        graph.googleLogin.clear(callback.pending.state)
        if (!loginCurrent(request, session)) return
        val pending = graph.pendingLogin.stage(attempt.attemptId, auth) ?: ApiErrors.fail(409, restartText())
        completePendingLogin(pending, request)
    }

    // ---- deep links -------------------------------------------------------------------------

    /** Sends each kind of link to its flow; sign-in returns are checked before key links. */
    fun onDeepLink(uri: Uri?) {
        // Both checkout values are parsed up front. In the when, the first matching branch wins.
        if (uri == null) return
        val checkout = CheckoutLinks.returned(uri)
        val planDays = CheckoutLinks.plan(uri)
        when {
            TelegramLoginBridge.isCallback(uri) -> onProviderCallback(uri, google = false)
            GoogleLoginBridge.isCallback(uri) -> onProviderCallback(uri, google = true)
            LoginReturnLinks.isCallback(uri) -> onBrowserLoginReturn(uri)
            // Checked before the key parser, whose rumi://login prefix also matches it.
            LoginReturnLinks.isEmailCode(uri) -> onEmailCodeLink(uri)
            checkout != null -> completeCheckout(checkout)
            planDays != null -> openPlan(planDays)
            // Tribute returns are recognised by scheme and host alone and checked in
            // onTributeReturn.
            uri.scheme == "rumi" && uri.host == "tribute" -> onTributeReturn(uri)
            else -> importLink(uri.toString(), fromQr = false)
        }
    }

    private fun onProviderCallback(uri: Uri, google: Boolean) {
        // A live waiter means the app kept running, so the return only wakes it.
        val waiter = if (google) googleWaiter else telegramWaiter
        if (waiter != null && waiter.isActive) {
            waiter.complete(LoginOutcome.Returned(uri))
            return
        }
        // The app was restarted while the provider page was open: the stored attempt goes on.
        val attempt = graph.pendingLogin.reservation()
        startLogin(emailLogin = false) { gen, key ->
            loginAttemptId = attempt?.attemptId
            loginIdentityAnchor = attempt?.identityAnchor
            if (google) finishGoogleLogin(uri, gen, key.orEmpty()) else finishTelegramLogin(uri, gen, key.orEmpty())
        }
    }

    private fun onBrowserLoginReturn(uri: Uri) {
        val attempt = graph.pendingLogin.reservation()
        // The return must match a stored pollable attempt; anything else shows the restart text.
        if (attempt == null || attempt.pollToken == null || !LoginReturnLinks.matches(uri, attempt)) {
            _state.update { it.copy(loginError = restartText()) }
            return
        }
        startLogin(emailLogin = false) { gen, key ->
            loginAttemptId = attempt.attemptId
            loginIdentityAnchor = attempt.identityAnchor
            pollSavedLogin(attempt, gen, key.orEmpty())
        }
    }

    private fun onEmailCodeLink(uri: Uri) {
        // A signed-in user cannot use an email code link.
        if (graph.sessions.get() != null) {
            say(ctx.getString(R.string.email_code_link_signed_in))
            return
        }
        val code = LoginReturnLinks.emailCode(uri)
        if (code == null) {
            say(ctx.getString(R.string.email_code_link_unreadable))
            return
        }
        // Only a stored code that was sent and has not expired can take the link's code.
        val sent = graph.emailCode.get()?.takeIf { it.codeSent && it.expiresAt > System.currentTimeMillis() }
        if (sent == null) {
            say(ctx.getString(R.string.email_code_link_stale))
            return
        }
        // The address and code are filled in, then checked through the normal verify path.
        _state.update { it.copy(loginEmail = sent.email, loginCode = code, emailCodeSent = true, sheet = Sheet.EMAIL) }
        verifyEmailCode()
    }

    private fun openPlan(days: Int) {
        // Unknown days leave the selection unchanged. The sheet still opens through open, with its
        // consent and market checks.
        val index = _state.value.plans.indexOfFirst { it.days == days }
        if (index >= 0) selectPlan(index)
        open(Sheet.PLANS)
    }

    private fun onTributeReturn(uri: Uri) {
        val pending = graph.pendingTribute.get()
        // A return that does not match the stored Tribute flow only shows a message.
        if (pending == null || !TributeProof.matches(uri, pending)) {
            _state.update { it.copy(tributeMessage = "Unable to check this purchase Please try again") }
            return
        }
        resumeTributePurchase()
    }

    // ---- devices ----------------------------------------------------------------------------

    fun refreshDevices() {
        // The import generation lets loadDevices drop a result for a key that has been replaced.
        val url = graph.subscriptionUrl ?: return
        if (!consented()) return
        _state.update { it.copy(devicesLoading = true, devicesError = null) }
        val generation = importOp
        viewModelScope.launch { loadDevices(url, generation) }
    }

    /** Marks a device for removal; the sheet then asks to confirm, null drops the mark. */
    fun selectDeviceForRemoval(device: DeviceDto?) = _state.update { it.copy(pendingDeviceRemoval = device) }

    fun confirmDeviceRemoval() {
        // Nothing happens without a marked device and a key.
        val device = _state.value.pendingDeviceRemoval ?: return
        val url = graph.subscriptionUrl ?: return
        _state.update { it.copy(deviceRemoving = true, devicesError = null) }
        val generation = importOp
        viewModelScope.launch { removeSelectedDevice(url, generation, device) }
    }

    fun showDeviceQr() = _state.update { it.copy(deviceShareLink = graph.subscriptionUrl, sheet = Sheet.ADD_DEVICE) }

    fun shareSubscription() {
        graph.subscriptionUrl?.let { emit(UiEvent.ShareText(it)) }
    }

    fun setDeviceQuantity(quantity: Int) {
        // The quantity is clamped: 0 becomes 1 and 250 becomes 100.
        val count = quantity.coerceIn(1, 100)
        _state.update { it.copy(deviceQuantity = count, deviceQuoteLoading = true, deviceQuoteError = null) }
        viewModelScope.launch {
            try {
                val quote = graph.account.getDevicePrice(count)
                // A quote is kept only if the quantity is still the one it was asked for. The
                // loading flag is cleared by whichever request ends.
                if (_state.value.deviceQuantity == count) _state.update { it.copy(deviceQuote = quote) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(deviceQuoteError = message(e, "Не удалось узнать цену. Попробуйте ещё раз")) }
            } finally {
                _state.update { it.copy(deviceQuoteLoading = false) }
            }
        }
    }

    fun shareReferral() {
        // Guests are sent to the bot link instead of an API call.
        if (graph.sessions.get() == null) {
            openUrl(links.referralTelegram)
            return
        }
        viewModelScope.launch {
            try {
                val referral = graph.account.referral()
                // The referral link is preferred. The bot link is used next, and the bot chat when
                // neither exists.
                val link = referral.referralLink ?: referral.botReferralLink
                if (link != null) _events.emit(UiEvent.ShareText(link)) else openUrl(links.referralTelegram)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                say(message(e, "Не удалось загрузить приглашение. Попробуйте ещё раз"))
            }
        }
    }

    fun sendTicket(title: String, message: String) {
        viewModelScope.launch {
            try {
                // Both fields are trimmed before sending.
                graph.account.createTicket(title.trim(), message.trim())
                say("Сообщение отправлено в поддержку")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                say(message(e, "Не удалось отправить сообщение. Попробуйте ещё раз"))
            }
        }
    }

    // ---- plans and purchases ----------------------------------------------------------------

    fun loadPlans() {
        viewModelScope.launch {
            // A failed or empty tariff load leaves the current plans in place.
            val pricing = lookup { graph.tariffs.load() } ?: return@launch
            val plans = plansFor(pricing)
            _state.update {
                it.copy(
                    plans = plans,
                    deviceLimit = pricing.deviceLimit,
                    pricingFromCache = pricing.fromCache,
                    plan = it.plan.coerceIn(0, plans.lastIndex),
                )
            }
        }
    }

    fun selectPlan(index: Int) {
        // An out-of-range index is ignored.
        val plan = _state.value.plans.getOrNull(index) ?: return
        graph.prefs.setPlanDays(plan.days)
        _state.update { it.copy(plan = index) }
    }

    /** Buys the plan through the website checkout, or Tribute where that offer applies. */
    fun purchase(plan: PlanItem) {
        if (!consented()) {
            showSheet(Sheet.CONSENT)
            return
        }
        // The chosen days are saved before the login check, so they survive the sign-in.
        graph.prefs.setPlanDays(plan.days)
        if (graph.sessions.get() == null) {
            openLoginIfNeeded()
            return
        }
        // The site Tribute offer or the open international sheet sends the purchase through
        // Tribute.
        if (_state.value.siteTributeOffer || _state.value.sheet == Sheet.INTERNATIONAL) {
            purchaseTribute(plan)
            return
        }
        // A checkout still being created is not started twice.
        if (!CompletedCheck(checkoutGeneration, this, Ref.ObjectRef<Job?>().apply { element = checkoutJob })()) return
        // The new generation, anchor and key fingerprint are fixed before the coroutine starts,
        // with two fresh nonces for this checkout.
        val generation = ++checkoutGeneration
        val anchor = graph.sessions.getIdentityAnchor()
        val key = CheckoutProof.keyFingerprint(graph.subscriptionUrl)
        _state.update { it.copy(checkoutBusy = true, checkoutMessage = null) }
        checkoutJob = viewModelScope.launch {
            purchaseCheckout(plan, CheckoutProof.nonce(), CheckoutProof.nonce(), generation, anchor, key)
        }
    }

    /** Opens the page of the checkout the app keeps, to pay it or see it. */
    fun resumeCheckout() {
        val pending = graph.pendingCheckout.get() ?: return
        // The generation is read, not raised, so any newer checkout step stops this resume from
        // opening a page.
        val generation = checkoutGeneration
        _state.update { it.copy(checkoutBusy = true, checkoutMessage = null) }
        checkoutJob = viewModelScope.launch {
            try {
                val resumed = graph.checkout.resume(pending)
                // The URL is opened only while current and only when validBrowserUrl accepts it
                // for this flow.
                if (generation == checkoutGeneration && CheckoutProof.validBrowserUrl(resumed.checkoutUrl, pending.flowId)) openUrl(resumed.checkoutUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(checkoutMessage = message(e, "Не удалось открыть оформление. Попробуйте ещё раз")) }
            } finally {
                // Unlike completeCheckout, the busy flag is cleared here whatever the generation.
                _state.update { it.copy(checkoutBusy = false) }
            }
        }
    }

    fun cancelCheckout() {
        // invalidateCheckout runs first, so a step still running cannot complete the flow that is
        // being cancelled.
        val pending = graph.pendingCheckout.get() ?: return
        invalidateCheckout()
        viewModelScope.launch {
            try {
                // A failed cancel on the server is ignored, and the local flow is cleared anyway.
                graph.checkout.cancel(pending)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
            graph.pendingCheckout.clear(pending.flowId)
            _state.update { it.copy(checkoutResumable = false, checkoutCanCancel = false, checkoutMessage = null) }
        }
    }

    /** Any checkout or Tribute step still running loses its turn. */
    fun invalidateCheckout() {
        // Raising the generation makes every running checkout and Tribute coroutine drop its
        // result.
        checkoutGeneration++
        checkoutJob?.cancel()
        checkoutJob = null
        _state.update { it.copy(checkoutBusy = false, tributeBusy = false) }
    }

    /**
     * The checkout page returned to the app: the flow is redeemed with the code, its paid
     * subscription is read through the native target and becomes the app's key, then the flow is
     * acknowledged and forgotten.
     */
    private fun completeCheckout(returned: CheckoutLinks.Return) {
        val pending = graph.pendingCheckout.get()
        // Both the flow id and the state of the return must match the stored flow.
        if (pending == null || !CheckoutProof.same(pending.flowId, returned.flowId) || !CheckoutProof.same(pending.state, returned.state)) {
            _state.update { it.copy(checkoutMessage = "Оформление не найдено. Откройте тарифы ещё раз") }
            return
        }
        // A new generation drops any older checkout step.
        val generation = ++checkoutGeneration
        _state.update { it.copy(checkoutBusy = true, checkoutMessage = null) }
        checkoutJob = viewModelScope.launch {
            try {
                val redeemed = graph.checkout.redeem(pending, returned.code)
                if (generation != checkoutGeneration) return@launch
                // If the paying user is not the one signed in, the redeemed tokens become the
                // session.
                if (graph.sessions.get()?.userId != redeemed.user.id) graph.sessions.save(redeemed.auth())
                // The native target must match this flow, order and user; without it the
                // subscription is taken to be still activating.
                val target = redeemed.nativeTarget
                    ?.validate(expectedFlowId = pending.flowId, expectedOrderId = redeemed.orderId, expectedUserId = redeemed.user.id)
                    ?: throw ApiException(502, "Подписка ещё активируется. Проверьте оплату позже")
                val info = graph.checkout.target(target).verified(target)
                    ?: throw ApiException(502, "Подписка ещё активируется. Проверьте оплату позже")
                val url = info.subscription?.subscriptionUrl ?: throw ApiException(502, "Сервер не вернул ссылку подписки. Повторите позже")
                val anchor = graph.sessions.getIdentityAnchor()
                // The same anchor is passed as both legacyAccount and nodeScope.
                prepareNativeTarget(target, url, anchor, anchor)
                candidate = url
                val op = beginChecking(SubscriptionKey.preview(url))
                // previousBoundUrl gets the anchor the target was staged under, so the receipt
                // check in checkAndCommit passes for it.
                val committed = checkAndCommit(
                    op = op,
                    preview = url,
                    trial = false,
                    precomputed = info to target,
                    refresh = false,
                    previousBoundUrl = anchor,
                    bindNative = true,
                    expectedTarget = target,
                    stillCurrent = { generation == checkoutGeneration },
                    activate = {
                        if (graph.nativeTargets.activate(target, anchor, url)) {
                            // The tag is saved inside activate, so it is only stored once the
                            // binding succeeded.
                            graph.prefs.setSessionKeyTag(keyTag(url))
                            anchor
                        } else {
                            null
                        }
                    },
                )
                // The flow is acknowledged and forgotten only after a commit that is still
                // current, so a failure keeps it for a retry.
                if (!committed || generation != checkoutGeneration) return@launch
                graph.checkout.ack(pending)
                graph.pendingCheckout.clear(pending.flowId)
                syncAccountState()
                _state.update { it.copy(checkoutResumable = false, checkoutCanCancel = false, checkoutMessage = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors from a replaced checkout are not shown. A current one also ends the
                // import spinner.
                if (generation == checkoutGeneration) {
                    _state.update {
                        it.copy(importState = ImportState.Idle, checkoutMessage = message(e, "Не удалось проверить оплату. Попробуйте ещё раз"))
                    }
                }
            } finally {
                if (generation == checkoutGeneration) _state.update { it.copy(checkoutBusy = false) }
            }
        }
    }

    /** Starts a Tribute payment (USD) for the plan: the flow is stored before its page opens. */
    fun purchaseTribute(plan: PlanItem) {
        if (!consented()) {
            showSheet(Sheet.CONSENT)
            return
        }
        // Guests get the login sheet instead of a purchase.
        val session = graph.sessions.get() ?: return openLoginIfNeeded()
        // A new generation drops older checkout steps. The flow gets a fresh UUID and two nonces,
        // and its URL stays empty until the server answers.
        val generation = ++checkoutGeneration
        val pending = PendingTribute(
            flowId = UUID.randomUUID().toString(),
            verifier = CheckoutProof.nonce(),
            state = CheckoutProof.nonce(),
            ownerId = session.userId,
            ownerAnchor = graph.sessions.getIdentityAnchor(),
            keyFingerprint = CheckoutProof.keyFingerprint(graph.subscriptionUrl),
            checkoutUrl = "",
            periodDays = plan.days,
        )
        // The flow is stored before any network call, so the return link can be matched against
        // it.
        if (!graph.pendingTribute.save(pending)) {
            _state.update { it.copy(tributeMessage = "Unable to save this purchase safely. Please try again") }
            return
        }
        _state.update { it.copy(tributeBusy = true, tributeMessage = null) }
        checkoutJob = viewModelScope.launch {
            try {
                finishTributeCreate(pending)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (generation == checkoutGeneration) {
                    _state.update { it.copy(tributeMessage = (e as? ApiException)?.message ?: "Unable to open this purchase. Please try again") }
                }
            } finally {
                if (generation == checkoutGeneration) _state.update { it.copy(tributeBusy = false) }
            }
        }
    }

    /** Creates the stored Tribute flow on the server, checks the reply and opens its page. */
    suspend fun finishTributeCreate(pending: PendingTribute) {
        // The server's reply is checked against the owner and the number of days. The verifier is
        // sent only as its challenge.
        val created = TributeProof.validate(
            graph.tribute.create(pending.flowId, pending.periodDays, CheckoutProof.challenge(pending.verifier), pending.state),
            pending.ownerId,
            pending.periodDays,
        )
        // A replaced flow, or an owner who signed out, ends here without opening a page.
        if (!tributeCurrent(pending)) return
        // The URL is stored before the page opens, so a resume can find it.
        if (!graph.pendingTribute.save(pending.copy(checkoutUrl = created.checkoutUrl))) {
            throw ApiException(503, "Unable to save this purchase safely. Please try again")
        }
        openUrl(created.checkoutUrl)
    }

    /** The stored Tribute flow is still this one and its owner is still signed in. */
    fun tributeCurrent(pending: PendingTribute): Boolean =
        graph.pendingTribute.get()?.flowId == pending.flowId && graph.sessions.get()?.userId == pending.ownerId

    fun resumeTributePurchase() {
        // Without a stored Tribute flow there is nothing to resume.
        val pending = graph.pendingTribute.get() ?: return
        _state.update { it.copy(tributeBusy = true, tributeMessage = null) }
        checkoutJob = viewModelScope.launch { AppViewModelResumeTribute(pending, this@AppViewModel)() }
    }

    /** Activates the account's free trial and brings its subscription in. */
    fun startFreeTrial() {
        if (!consented()) {
            showSheet(Sheet.CONSENT)
            return
        }
        if (graph.sessions.get() == null) {
            openLoginIfNeeded()
            return
        }
        // A trial activation already running is not started twice.
        if (_state.value.homeTrialBusy) return
        _state.update { it.copy(homeTrialBusy = true) }
        viewModelScope.launch {
            try {
                graph.account.activateTrial()
                val info = graph.account.subscription()
                // The returned link must parse as a key, or the trial fails with 502.
                val url = info.subscription?.subscriptionUrl
                    ?.let { (SubscriptionKey.parse(it) as? SubscriptionKey.Parsed.Key)?.url }
                    ?: throw ApiException(502, "Сервер не вернул ссылку подписки. Повторите позже")
                // The tag is saved before the import, so the trial key counts as bound once
                // committed.
                graph.prefs.setSessionKeyTag(keyTag(url))
                _state.update { it.copy(homeTrialEligible = false) }
                startKeyImport(url, true, null, false)?.join()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                say(message(e, "Не удалось включить пробный период. Попробуйте ещё раз"))
            } finally {
                _state.update { it.copy(homeTrialBusy = false) }
            }
        }
    }

    // ---- start state ------------------------------------------------------------------------

    private fun initialState(): UiState {
        // initialState reads everything from storage; no network call is made here.
        val prefs = graph.prefs
        val consented = prefs.getDataConsent() >= Consent.VERSION
        val session = graph.sessions.get()
        // An expired email code is not shown.
        val email = graph.emailCode.get()?.takeIf { it.expiresAt > System.currentTimeMillis() }
        val pricing = graph.tariffs.cached()
        // Cached tariffs give the plans; without them the default plans are used.
        val plans = pricing?.let(::plansFor) ?: defaultPlans(null)
        val checkout = graph.pendingCheckout.get() != null
        // Users without consent start on the consent sheet.
        return UiState(
            sheet = if (consented) null else Sheet.CONSENT,
            keyPreview = graph.subscriptionUrl?.let(SubscriptionKey::preview).orEmpty(),
            country = prefs.getLocationId() ?: "auto",
            favoriteCountryIds = prefs.getFavoriteCountryIds(),
            plans = plans,
            deviceLimit = pricing?.deviceLimit ?: 3,
            pricingFromCache = pricing != null,
            plan = plans.indexOfFirst { it.days == prefs.getPlanDays() }.coerceAtLeast(0),
            bypassEnabled = prefs.getBypassEnabled(),
            accountConnected = hasBoundAccount(),
            accountSignedIn = session != null,
            accountDisplayName = session?.let { it.firstName ?: it.username ?: it.email },
            loginEmail = email?.email.orEmpty(),
            emailCodeSent = email?.codeSent == true,
            emailResendAt = email?.resendAt ?: 0L,
            loginRecoveryAvailable = graph.pendingLogin.reservation() != null,
            excluded = prefs.getExcludedApps(),
            directSites = prefs.getDirectSites(),
            disabledDirectSites = prefs.getDisabledDirectSites(),
            siteRulesError = prefs.getDirectSiteRulesError(),
            russianSitesDirect = prefs.getRussianSitesDirect(),
            purchaseExternal = BuildConfig.PURCHASE_EXTERNAL,
            directSiteApk = BuildConfig.DIRECT_SITE_APK,
            directTributeApk = BuildConfig.DIRECT_TRIBUTE_APK,
            phoneLanguage = graph.phoneLanguageLookup()?.takeIf { it.isNotBlank() } ?: "ru",
            checkoutResumable = checkout,
            checkoutCanCancel = checkout,
            consented = consented,
            versionName = BuildConfig.VERSION_NAME,
        )
    }

    /**
     * TOAST_MS is used by say, POLL_MS by pollSavedLogin, and TOKEN_SECONDS by the QR sign-in's
     * attachPollToken.
     */
    private companion object {
        const val TOAST_MS = 2_500L
        const val POLL_MS = 2_000L
        const val TOKEN_SECONDS = 300L
        /** Stubs that still mean a key of this service: ended, out of traffic or switched off. */
        val KEPT_STUBS = setOf(StubReason.EXPIRED, StubReason.TRAFFIC, StubReason.DISABLED)
    }
}
