/*
 * Runs the device VPN as a foreground service in which every connect and disconnect takes a new
 * number from the attempt counter, so work started for an older attempt stops changing state once
 * a newer one begins. A connect loads the subscription, picks a location, builds the core config,
 * establishes the tun interface and starts the native core on a duplicate of its descriptor. It
 * then registers a network callback, polls traffic totals and probes the route. A network change
 * restarts the core and verifies again. Failures, revocation and disconnects all end in teardown,
 * which stops the core, unregisters the callback and closes the tun. Service fields change only on
 * the single-threaded scope, opLock lets one connect or disconnect run at a time, and coreLock
 * serialises core start and stop.
 */
package com.bratevel.app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.bratevel.app.Graph
import com.bratevel.app.MainActivity
import com.bratevel.app.R
import com.bratevel.app.RumiApp
import com.bratevel.app.data.BypassAnnounce
import com.bratevel.app.data.Consent
import com.bratevel.app.data.KeyAccess
import com.bratevel.app.data.NativeTarget
import com.bratevel.app.ui.UiStrings
import com.bratevel.app.widget.RumiWidgets
import com.bratevel.rumicore.Protector
import com.bratevel.rumicore.Rumicore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext

/**
 * VPN foreground service.
 *
 * Все мутации [VpnState] идут через сверку по attempt: запоздавшая
 * установка туннеля от устаревшей попытки сворачивается, а не затирает новый статус.
 */
class BrateVelService : VpnService() {

    // Один поток: поля сервиса меняются только из этой области.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    /**
     * Resolved through RumiApp.graph on every access, so each read sees the graph as it is now
     * rather than one captured at creation.
     */
    private val g: Graph get() = RumiApp.graph(this)
    private val cm by lazy { getSystemService(ConnectivityManager::class.java) }

    // -- session transaction --
    internal val attempt = AtomicLong(0)
    /**
     * Held across stop, dup and start in restartCore and around the core stop in teardown, so a
     * core restart and a teardown never interleave.
     */
    private val coreLock = Mutex()          // сериализует работу с ядром
    /**
     * Every session job and every disconnect job take it, so a disconnect's teardown waits until a
     * running connect sequence returns or is cancelled.
     */
    private val opLock = Mutex()            // одна операция connect/disconnect за раз
    /**
     * Set only for a start without a known action; only then does a network failure while
     * preparing the config lead to OFFLINE and a timed retry instead of an error.
     */
    @Volatile private var alwaysOnStart = false

    /**
     * Owned by the service: teardown and onDestroy close it, and connectSequence closes the tunnel
     * that a new one replaces.
     */
    internal var tun: ParcelFileDescriptor? = null   // fd туннеля
    /**
     * Closed and nulled by stopCoreLocked before each core start, so a duplicate never outlives
     * the core run it was made for.
     */
    private var coreFd: ParcelFileDescriptor? = null // дубликат fd туннеля для ядра
    /**
     * Last config the core started with; restartCore falls back to it when called with null, and
     * teardown clears it.
     */
    private var coreConfig: String? = null

    private var netCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Volatile because ConnectivityManager callbacks write it outside the service scope, while
     * verify, networkLostJob and establishTunnel read it.
     */
    @Volatile internal var underlying: Network? = null
    /**
     * beginConnect and beginDisconnect cancel sessionJob, monitorJob and netChangeJob together
     * before starting a new attempt; statsJob is cancelled only by teardown and by startStats
     * itself.
     */
    private var sessionJob: Job? = null
    internal var monitorJob: Job? = null
    private var netChangeJob: Job? = null
    private var statsJob: Job? = null
    /**
     * Traffic counted by earlier core runs in this session; added to the live core totals so the
     * published stats keep growing across core restarts, and reset to zero by teardown.
     */
    private var statsBase = TrafficStats(0, 0)
    /**
     * Context the running core was started under; restartCore uses it as the default expected
     * context when restarting after a network change.
     */
    private var coreTargetContext: TargetContext? = null

    /**
     * Host names mapped to the addresses resolved before a tunnel exists, passed to
     * ConfigBuilder.build. Entries are only added or overwritten, so a host that later fails to
     * resolve keeps its older addresses.
     */
    internal val resolvedHosts = ConcurrentHashMap<String, List<String>>()
    /**
     * Set only when a pre-tunnel probe returns a trace; Prober.judge compares every later trace
     * against it.
     */
    internal var directIp: String? = null    // внешний IP до VPN — для верификации

    // Коды отказов, при которых always-on ждёт сеть, а не завершается ошибкой.
    private val NETWORK_FAILURES = setOf("E_SUB_NETWORK")

    /**
     * Account and subscription as they were when an attempt began; targetContextCurrent compares
     * it with the live graph so the attempt aborts if any of them changes mid-connect. managed is
     * true when a native binding was active or the user had a native context at capture time.
     */
    data class TargetContext(
        val url: String?,
        val managed: Boolean,
        val owner: Long?,
        val anchor: String,
        val target: NativeTarget?,
    )

    /**
     * Carries a user-facing message and an error code; prepareConfig and restartCore throw it, and
     * connectSequence turns it into fail or the offline-retry path.
     */
    class ConnectFailure(val msg: String, val code: String) : Exception(msg)

    /**
     * Marks the service running before any command arrives, points the core at the geo asset
     * directory and refreshes widgets, ignoring any widget failure.
     */
    override fun onCreate() {
        super.onCreate()
        running = true
        val dir = File(filesDir, "geo").also(::copyAssetsOnce)
        Rumicore.setAssetDir(dir.absolutePath)
        VpnState.INSTANCE.setServiceRunning(true)
        runCatching { RumiWidgets.updateAll(this) }
    }

    /**
     * Every branch returns START_NOT_STICKY; a start whose action is none of the three is treated
     * as an always-on start that reconnects to the saved location.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                // Foreground is re-entered only while a tunnel exists; without one the disconnect
                // runs straight away.
                if (tun != null) startFg()
                beginDisconnect(null)
                return START_NOT_STICKY
            }
            ACTION_RECHECK -> {
                // A recheck runs probes only against a live tunnel and takes no new attempt
                // number.
                if (tun != null) scope.launch { recheckJob() }
                return START_NOT_STICKY
            }
            ACTION_CONNECT -> {
                // An explicit connect clears the always-on flag, so a network failure ends in an
                // error rather than a timed retry.
                alwaysOnStart = false
                startFg()
                beginConnect(intent?.getStringExtra(EXTRA_LOCATION))
                return START_NOT_STICKY
            }
        }
        // Запуск без известного действия — сервис поднят системой (always-on).
        alwaysOnStart = true
        startFg()
        beginConnect(g.prefs.getLocationId())
        return START_NOT_STICKY
    }

    /**
     * Opens a new attempt: bumps the counter, cancels the session, monitor and network-change
     * jobs, and publishes CONNECTING, or RECONNECTING when a tunnel is already up, clearing fields
     * left by the previous attempt. The existing tunnel stays up until connectSequence swaps it
     * out. The connect work waits on opLock behind any operation already in flight.
     */
    private fun beginConnect(locationId: String?) {
        val a = attempt.incrementAndGet()
        sessionJob?.cancel(); monitorJob?.cancel(); netChangeJob?.cancel()
        val wasConnected = tun != null
        VpnState.INSTANCE.update {
            it.copy(
                phase = if (wasConnected) VpnPhase.RECONNECTING else VpnPhase.CONNECTING,
                attempt = a, locationId = locationId, exitCountryCode = null,
                connectedSince = null, latencyMs = null, error = null,
                errorCode = null, note = null,
            )
        }
        // Снимок исключений берётся до сборки конфига.
        val exclusions = try {
            // If the snapshot cannot be read, the failure is still reported from a job under
            // opLock, so it is ordered after any running operation and dropped if the attempt is
            // already stale.
            g.prefs.exclusionsSnapshot()
        } catch (_: Exception) {
            sessionJob = scope.launch {
                opLock.withLock {
                    if (attempt.get() == a) fail(
                        a,
                        "Не удалось прочитать исключения. Проверьте список сайтов и приложений.",
                        "E_EXCLUSIONS"
                    )
                }
            }
            return
        }
        sessionJob = scope.launch {
            opLock.withLock {
                try {
                    // CancellationException is rethrown so a superseded attempt ends quietly; any
                    // other exception becomes a generic E_INTERNAL failure, which fail ignores for
                    // a stale attempt.
                    connectSequence(a, locationId, exclusions)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Only the exception class name is logged.
                    Log.w(TAG, "connect failed: ${e.javaClass.simpleName}")
                    fail(
                        a,
                        "Не удалось подключиться. Попробуйте ещё раз.",
                        "E_INTERNAL"
                    )
                }
            }
        }
    }

    /**
     * Bumps the attempt so every in-flight connect step sees itself as stale, publishes
     * DISCONNECTING, then tears down under opLock. teardown always runs, but IDLE, the stats reset
     * and stopSelf happen only if no newer attempt began meanwhile, so a connect issued right
     * after a disconnect keeps the service alive.
     */
    internal fun beginDisconnect(note: String?) {
        val a = attempt.incrementAndGet()
        sessionJob?.cancel(); monitorJob?.cancel(); netChangeJob?.cancel()
        VpnState.INSTANCE.update {
            it.copy(
                phase = VpnPhase.DISCONNECTING, attempt = a
            )
        }
        scope.launch {
            opLock.withLock {
                teardown()
                if (attempt.get() == a) {
                    VpnState.INSTANCE.update {
                        it.copy(
                            phase = VpnPhase.IDLE, attempt = a,
                            exitCountryCode = null, connectedSince = null, latencyMs = null,
                            error = null, errorCode = null, note = note,
                        )
                    }
                    VpnState.INSTANCE.setStats(TrafficStats(0, 0))
                    stopSelfSafely()
                }
            }
        }
    }

    /**
     * Runs one connect attempt from start to finish and checks the attempt number again after each
     * suspension, so a superseded attempt returns without writing state. The order is consent, VPN
     * permission, a pre-tunnel probe started in parallel, config preparation, target-context
     * checks, tunnel, core, and then monitor, stats and verification.
     */
    private suspend fun connectSequence(
        a: Long,
        requestedLocationId: String?,
        excl: ExclusionsSnapshot
    ) {
        if (!consentOk()) {
            fail(a, NO_CONSENT_MSG, "E_NO_CONSENT")
            return
        }
        // prepare returns an intent while the user has not yet granted this app VPN permission;
        // the service cannot show that intent, so the attempt ends in DENIED.
        if (prepare(this) != null) {
            teardown()
            if (attempt.get() == a) {
                VpnState.INSTANCE.update {
                    it.copy(
                        phase = VpnPhase.DENIED,
                        error = "Разрешите RUMI создать VPN-соединение.",
                        errorCode = "E_PERMISSION"
                    )
                }
                stopSelfSafely()
            }
            return
        }
        // Проба до туннеля даёт внешний IP, с которым потом сверяется маршрут.
        val preTunProbe = if (tun == null) {
            // Started only when no tunnel is up, so the probe sees the direct route; it is a child
            // of this coroutine on IO and is cancelled whenever config preparation fails.
            CoroutineScope(coroutineContext).async(Dispatchers.IO) { Prober.trace() }
        } else null

        // Captured before the subscription fetch, so an account or subscription change during the
        // fetch is detected afterwards.
        val init = captureTargetContext()
        val prepared = try {
            // Hosts are resolved only when no tunnel is up; a reconnect reuses the entries already
            // in resolvedHosts.
            prepareConfig(requestedLocationId, resolveHosts = tun == null, excl)
        } catch (f: ConnectFailure) {
            preTunProbe?.cancel()
            // Always-on при потере сети показывает офлайн и повторяет подключение позже.
            if (alwaysOnStart &&
                f.code in NETWORK_FAILURES &&
                attempt.get() == a
            ) {
                setStatus(a) {
                    it.copy(
                        phase = VpnPhase.OFFLINE,
                        error = f.msg,
                        errorCode = f.code
                    )
                }
                // After 15 s, if no newer attempt exists, a separate job calls beginConnect with
                // the same location; that call cancels this session job, and the new connect waits
                // on opLock until this one releases it.
                delay(15_000)
                if (attempt.get() == a) scope.launch {
                    beginConnect(requestedLocationId)
                }
            } else {
                fail(a, f.msg, f.code)
            }
            return
        } catch (e: Exception) {
            preTunProbe?.cancel()
            throw e
        }
        // A stale attempt stops here, before it waits on the probe.
        if (attempt.get() != a) return
        // A null trace leaves directIp at its earlier value.
        val preTunTrace = preTunProbe?.await()
        if (preTunTrace != null) {
            directIp = preTunTrace.ip
        }
        if (!targetContextCurrent(init)) {
            fail(
                a,
                "Аккаунт или подписка изменились. Откройте RUMI.",
                "E_NATIVE_TARGET"
            )
            return
        }
        val (loc, config) = prepared
        // The chosen location may differ from the requested one; it is saved so that always-on
        // starts use it.
        g.prefs.setLocationId(loc.id)
        setStatus(a) { it.copy(locationId = loc.id, locationTitle = loc.title) }
        if (attempt.get() != a) return
        // The context is checked again after the location is saved, and restartCore checks it once
        // more, so the core starts only while the captured account and subscription still match.
        if (!targetContextCurrent(init)) {
            fail(
                a,
                "Аккаунт или подписка изменились. Откройте RUMI.",
                "E_NATIVE_TARGET"
            )
            return
        }
        if (!consentOk()) {
            fail(a, NO_CONSENT_MSG, "E_NO_CONSENT")
            return
        }

        // ---- туннель: строим первым, проверяем уже живым трафиком -----
        val fd = establishTunnel(excl)
        // A null descriptor means establish refused or threw; the state becomes DENIED and the
        // service stops.
        if (fd == null) {
            teardown()
            if (attempt.get() == a) {
                VpnState.INSTANCE.update {
                    it.copy(
                        phase = VpnPhase.DENIED,
                        error = "Android не дал создать VPN. Разрешите RUMI в настройках VPN.",
                        errorCode = "E_ESTABLISH"
                    )
                }
                stopSelfSafely()
            }
            return
        }
        // The previous tunnel stays open while restartCore stops the old core and starts on the
        // new descriptor; the finally block closes it afterwards.
        val previousTun = tun
        tun = fd
        try {
            restartCore(a, config, init)
            // Recorded only after a successful start, for later restarts after network changes.
            coreTargetContext = init
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            Log.w(TAG, "core start failed: ${e.message?.take(200)}")
            fail(
                a,
                "Ядро VPN не запустилось с конфигурацией этой локации. Выберите другую локацию или напишите в поддержку.",
                "E_CORE"
            )
            return
        } finally {
            // Прежний туннель закрывается в любом исходе, если его сменил новый.
            if (previousTun != null && previousTun !== fd) {
                try {
                    previousTun.close()
                } catch (_: Exception) {
                }
            }
        }

        // Registered after the core starts; it does nothing when a callback from an earlier
        // attempt is still registered, since a reconnect does not tear down.
        registerNetworkMonitor()
        startStats()
        // verify runs inside this session job and still under opLock, so the first verification
        // finishes, unless cancelled, before another queued operation starts.
        verify(a, reconnecting = false)
    }

    /** Загружает подписку, выбирает локацию и собирает конфиг ядра. */
    private suspend fun prepareConfig(
        requestedLocationId: String?,
        resolveHosts: Boolean,
        excl: ExclusionsSnapshot
    ): Pair<Location, String> {
        // True only when the native-target registry allows this URL for the current user and
        // identity anchor; it is checked again after each network step because the account may
        // change meanwhile.
        fun exactTargetAllowed(graph: Graph, url: String): Boolean =
            graph.nativeTargets.allowsUrl(
                graph.sessions.get()?.userId,
                graph.sessions.getIdentityAnchor(),
                url
            )

        val graph = g
        val now = System.currentTimeMillis()
        val url = graph.subscriptionUrl ?: throw ConnectFailure(
            "Добавьте подписку, чтобы подключиться.",
            "E_NO_KEY"
        )
        if (!exactTargetAllowed(graph, url)) throw ConnectFailure(
            "Продолжите проверку точной подписки в RUMI.",
            "E_NATIVE_TARGET"
        )
        if (!consentOk()) throw ConnectFailure(NO_CONSENT_MSG, "E_NO_CONSENT")
        // Stored access is checked before any fetch; an expired one fails at once with
        // E_NO_ACCESS.
        var access: KeyAccess? = graph.access.value
        if (access != null && access.expired(now)) throw ConnectFailure(
            "Срок доступа закончился. Продлите подписку, чтобы подключаться.",
            "E_NO_ACCESS"
        )
        var result: ConfigResult = graph.configs.fetch(url, false)
        // Сеть недоступна — берём сохранённый кеш конфигурации.
        if (result is ConfigResult.Failed && result.network) {
            // Only network failures fall back to the cache; a cache miss keeps the Failed result,
            // which then becomes E_SUB_NETWORK.
            graph.configs.loadCache(url)?.let { result = it }
        }
        if (!exactTargetAllowed(graph, url) || graph.subscriptionUrl != url) throw ConnectFailure(
            "Аккаунт или подписка изменились. Откройте RUMI.",
            "E_NATIVE_TARGET"
        )
        val ok = when (val r = result) {
            is ConfigResult.Ok -> r
            is ConfigResult.Stub -> {
                // EXPIRED, TRAFFIC and DISABLED stubs are written into stored access before
                // failing, DISABLED as status DISABLED and the other two as EXPIRED; every stub
                // fails with E_STUB_ plus the reason name, e.g. E_STUB_TRAFFIC.
                if (r.reason == StubReason.EXPIRED || r.reason == StubReason.TRAFFIC ||
                    r.reason == StubReason.DISABLED
                ) {
                    graph.saveAccess(
                        (access ?: KeyAccess()).copy(
                            status = if (r.reason == StubReason.DISABLED) "DISABLED" else "EXPIRED",
                            checkedAt = now,
                        )
                    )
                }
                throw ConnectFailure(r.reason.text, "E_STUB_${r.reason.name}")
            }
            is ConfigResult.Failed -> throw ConnectFailure(
                r.message,
                if (r.network) "E_SUB_NETWORK" else "E_SUB"
            )
        }
        // The pending config is committed only for a fresh fetch; a cached result is used as it
        // is.
        if (!ok.fromCache) graph.configs.commitPending(url)
        val bypassLocations = ok.locations.filter { it.isBypass }
        // Only fresh fetches refresh stored access. Because the fetch succeeded, a stored status
        // of EXPIRED or LIMITED in any case, or no stored access at all, becomes null; any other
        // status is kept.
        if (!ok.fromCache) {
            val announce = BypassAnnounce.INSTANCE.parse(ok.meta.announce)
            val base = access ?: KeyAccess()
            val status =
                if (access?.status?.uppercase(Locale.ROOT) in setOf("EXPIRED", "LIMITED") || access == null) null
                else access.status
            // A stored expiry wins; otherwise a positive expireSec is converted to milliseconds,
            // e.g. 3600 becomes 3600000, and zero or negative values give null.
            val expiresAt = access?.expiresAt
                ?: ok.meta.expireSec?.takeIf { it > 0 }?.let { it * 1000 }
            access = base.copy(
                expiresAt = expiresAt,
                status = status,
                bypassLeftGb = announce?.first ?: access?.bypassLeftGb,
                bypassTotalGb = announce?.second ?: access?.bypassTotalGb,
                hasBypassChannel = bypassLocations.isNotEmpty(),
            )
            graph.saveAccess(access)
        }
        // Bypass is offered only when enabled in prefs, present in the subscription, not on a
        // trial, and with a positive balance. An unknown balance counts as 1.0 so it does not
        // block, while a balance of 0.0 excludes bypass.
        val bypassAllowed = graph.prefs.getBypassEnabled() && bypassLocations.isNotEmpty() &&
                access?.isTrial != true && (access?.bypassLeftGb ?: 1.0) > 0.0
        // PinnedLocation.choose gets the requested id and the bypass flag; null means nothing
        // selectable is left.
        val location = PinnedLocation.choose(ok.locations, requestedLocationId, bypassAllowed)
            ?: throw ConnectFailure(
                "Выбранный сервер недоступен. Выберите сервер в RUMI.",
                "E_NO_LOCATIONS"
            )
        // The location's index selects its outbound entry in ok.configs.
        val outbound = ok.configs[location.index]
        if (resolveHosts) {
            resolveServerHosts(ConfigBuilder.serverHosts(outbound))
        }
        // A third account check, after DNS resolution, which can take time.
        if (!exactTargetAllowed(graph, url) || graph.subscriptionUrl != url) throw ConnectFailure(
            "Аккаунт или подписка изменились. Откройте RUMI.",
            "E_NATIVE_TARGET"
        )
        val built = try {
            ConfigBuilder.build(
                outbound,
                resolvedHosts,
                directSites = excl.directSites,
                russianDirect = excl.russianSitesDirect,
            )
        } catch (e: ConfigBuilder.UnsafeConfiguration) {
            // An unsafe configuration becomes E_CONFIG with the builder's message, or a fixed
            // fallback when it has none.
            throw ConnectFailure(
                e.message ?: "Не удалось безопасно подготовить профиль",
                "E_CONFIG"
            )
        }
        // Geo codes without bundled data are dropped by the builder and only logged.
        if (built.droppedGeo.isNotEmpty()) {
            Log.i(TAG, "geo codes not bundled: ${built.droppedGeo}")
        }
        return location to built.json
    }

    /**
     * Consent needs prefs.dataConsent of at least Consent.VERSION; it is checked before and during connect and
     * during verification, so withdrawn consent stops both.
     */
    internal fun consentOk() = g.prefs.getDataConsent() >= Consent.VERSION

    /**
     * Copies geoip.dat and geosite.dat from assets once per install or update: the marker stores
     * the package lastUpdateTime, and the copy is skipped when it matches. The marker is written
     * last, so an interrupted copy is redone on the next start.
     */
    private fun copyAssetsOnce(dir: File) {
        dir.mkdirs()
        val marker = File(dir, ".v")
        val pv = packageManager.getPackageInfo(packageName, 0).lastUpdateTime.toString()
        if (marker.exists() && marker.readText() == pv) return
        for (name in listOf("geoip.dat", "geosite.dat")) {
            assets.open(name).use { input ->
                File(dir, name).outputStream().use { input.copyTo(it) }
            }
        }
        marker.writeText(pv)
    }

    private fun establishTunnel(excl: ExclusionsSnapshot): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession("RUMI")
            .setMtu(1500)
            .addAddress("172.19.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("172.19.0.2")
            .setConfigureIntent(
                PendingIntent.getActivity(
                    this, 2, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
        // IPv6 необязателен: при отказе туннель работает только с IPv4.
        try {
            builder.addAddress("fdfe:dcba:9876::1", 126).addRoute("::", 0)
        } catch (_: Exception) {
        }
        // setMetered exists only from Android Q on; older versions keep the platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        // Packages that are not installed throw NameNotFoundException and are skipped, so a stale
        // exclusion does not block the tunnel.
        for (pkg in excl.excludedApps) {
            if (pkg == packageName) continue          // сам себя исключить нельзя
            try {
                builder.addDisallowedApplication(pkg)
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        // A physical network that is already known is declared as underlying up front; otherwise
        // the network callback sets it later.
        underlying?.let { net ->
            builder.setUnderlyingNetworks(arrayOf(net))
        }
        // establish returns null while the app is not prepared, and exceptions are turned into
        // null too, so the caller handles one failure case.
        return try {
            builder.establish()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Поднимает ядро на конфиге поверх живого tun, передавая ему дубликат fd.
     */
    private suspend fun restartCore(
        a: Long,
        config: String?,
        expectedTarget: TargetContext? = coreTargetContext
    ) {
        // Under coreLock it returns silently for a stale attempt, for missing config or for a
        // missing tunnel, and throws E_NATIVE_TARGET when the context changed. Attempt, consent
        // and context are checked again on IO before the old core stops and again after dup, so a
        // change in between closes the fresh duplicate instead of handing it to the core.
        coreLock.withLock {
            if (attempt.get() != a) return
            if (expectedTarget == null || !targetContextCurrent(expectedTarget)) throw ConnectFailure(
                "Аккаунт или подписка изменились. Откройте RUMI.",
                "E_NATIVE_TARGET"
            )
            // A null config means a restart on the previous config; when neither exists nothing
            // starts.
            val cfg = config ?: coreConfig ?: return
            val tunFd = tun ?: return
            withContext(Dispatchers.IO) {
                if (attempt.get() != a || !consentOk() || !targetContextCurrent(expectedTarget)) {
                    throw ConnectFailure(
                        "Аккаунт или подписка изменились. Откройте RUMI.",
                        "E_NATIVE_TARGET"
                    )
                }
                stopCoreLocked()
                // The core gets a duplicate, so closing coreFd on stop leaves tun itself open.
                val fd = tunFd.dup()
                coreFd = fd
                if (attempt.get() != a || !consentOk() || !targetContextCurrent(expectedTarget)) {
                    fd.close()
                    coreFd = null
                    throw ConnectFailure(
                        "Аккаунт или подписка изменились. Откройте RUMI.",
                        "E_NATIVE_TARGET"
                    )
                }
                // protector lets the core exempt its own sockets from the tunnel.
                Rumicore.start(cfg, fd.fd.toLong(), protector)
            }
            // Stored only after start returns, so a failed start leaves the previous config for
            // later quiet restarts.
            coreConfig = cfg
        }
    }

    /** Перезапуск ядра на прежнем конфиге: сбой только логируется и не снимает туннель. */
    internal suspend fun restartCoreQuietly(a: Long) {
        try {
            restartCore(a, null)
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            Log.w(TAG, "core restart failed")
        }
    }

    /**
     * Probes the route at set delays: 600, 1500, 2500, 4000 and 6000 ms on a first connect (about
     * 14.6 s in all) or 0, 2000 and 4000 ms when reconnecting. The first OK verdict with a trace
     * sets CONNECTED, keeps any earlier connectedSince and starts the monitor. Each round stops
     * for a stale attempt, disconnects when consent is gone and shows OFFLINE without probing when
     * there is no network.
     */
    internal suspend fun verify(a: Long, reconnecting: Boolean) {
        if (tun == null) return
        val delays =
            if (reconnecting) {
                listOf(0L, 2000L, 4000L)
            } else {
                listOf(
                    600L,
                    1500L,
                    2500L,
                    4000L,
                    6000L
                )
            }
        var verdict = Prober.Verdict.NO_RESPONSE
        for (d in delays) {
            delay(d)
            if (attempt.get() != a) return
            if (!consentOk()) {
                beginDisconnect(null)
                return
            }
            // Нет сети — не дёргаем пробу: она неизбежно упадёт.
            if (underlying == null && !hasAnyNetwork()) {
                setStatus(a) { it.copy(phase = VpnPhase.OFFLINE, error = null) }
                return
            }
            val trace = Prober.trace()
            verdict = Prober.judge(trace, directIp)
            if (verdict == Prober.Verdict.OK && trace != null) {
                setStatus(a) {
                    it.copy(
                        phase = VpnPhase.CONNECTED,
                        exitCountryCode = trace.loc,
                        connectedSince = it.connectedSince ?: System.currentTimeMillis(),
                        latencyMs = trace.ms,
                        error = null, errorCode = null,
                    )
                }
                startMonitor(a)
                return
            }
        }
        if (attempt.get() != a) return
        // Only the last verdict chooses the message: DIRECT gives E_ROUTE_DIRECT, anything else
        // E_PROBE.
        val (msg, code) = when (verdict) {
            Prober.Verdict.DIRECT ->
                "Серверы RUMI сейчас не отвечают из вашей сети. Попробуйте другую локацию." to "E_ROUTE_DIRECT"

            else ->
                "Соединение не прошло проверку. Проверьте интернет или выберите другую локацию." to "E_PROBE"
        }
        if (reconnecting) {
            // Перепроверка уже живого VPN: возвращаемся к мониторингу, сервис не останавливаем.
            setStatus(a) { it.copy(phase = VpnPhase.ERROR, error = msg, errorCode = code) }
            // With reconnecting set, monitorLoop restarts the core and verifies again, so a
            // failing live tunnel keeps retrying in cycles of about 6 s plus probe time.
            startMonitor(a, reconnecting = true)
        } else {
            fail(a, msg, code)
        }
    }

    /** Финальный провал: транзакция завершается, туннель снимается. */
    private suspend fun fail(a: Long, msg: String, code: String) {
        // Does nothing for a stale attempt. Because teardown suspends, the attempt is checked
        // again afterwards, and the update also checks VpnState's own attempt, so ERROR never
        // overwrites a newer attempt's status.
        if (attempt.get() != a) return
        teardown()
        if (attempt.get() == a) {
            VpnState.INSTANCE.update {
                if (it.attempt != a) it
                else it.copy(
                    phase = VpnPhase.ERROR,
                    connectedSince = null, error = msg, errorCode = code
                )
            }
            stopSelfSafely()
        }
    }

    /**
     * True when any non-VPN network reports internet capability; if ConnectivityManager throws, a
     * network is assumed, so verification goes on to probe.
     */
    private fun hasAnyNetwork(): Boolean = try {
        cm.allNetworks.any { n ->
            cm.getNetworkCapabilities(n)?.run {
                hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        !hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } == true
        }
    } catch (_: Exception) {
        true
    }

    /**
     * Ignored without a tunnel or while connecting or disconnecting, since those phases are run by
     * their own job; otherwise it replaces any pending network-change job with one bound to the
     * current attempt.
     */
    private fun onNetworkChanged() {
        val a = attempt.get()
        val phase = VpnState.INSTANCE.current.phase
        if (tun == null || phase == VpnPhase.CONNECTING || phase == VpnPhase.DISCONNECTING) return
        netChangeJob?.cancel()
        netChangeJob = scope.launch { networkChangeJob(a) }
    }

    /** Сеть сменилась: перезапускаем ядро и перепроверяем живой туннель. */
    private suspend fun networkChangeJob(a: Long) {
        if (attempt.get() != a || tun == null) return
        // Restarts the core on the previous config against the current tunnel, then verifies with
        // the shorter reconnect schedule.
        restartCoreQuietly(a)
        verify(a, reconnecting = true)
    }

    /** Сеть пропала: без другой сети показываем офлайн. */
    private fun networkLostJob(a: Long) {
        // Does nothing while another network keeps the device online; the next onAvailable then
        // triggers the restart.
        if (attempt.get() != a || tun == null) return
        if (underlying == null && !hasAnyNetwork()) {
            setStatus(a) { it.copy(phase = VpnPhase.OFFLINE, error = null) }
        }
    }

    /**
     * Resolves each host on IO; hosts that fail or return no address are skipped and keep any
     * earlier entry.
     */
    private suspend fun resolveServerHosts(hosts: List<String>) {
        withContext(Dispatchers.IO) {
            for (host in hosts) {
                val addresses = try {
                    InetAddress.getAllByName(host).mapNotNull { it.hostAddress }
                } catch (_: Exception) {
                    emptyList()
                }
                if (addresses.isNotEmpty()) resolvedHosts[host] = addresses
            }
        }
    }

    /**
     * Takes two verdicts 3.5 s apart under the current attempt. Any OK leaves the state as it is,
     * and only two DIRECT verdicts set the note; a mix such as DIRECT then NO_RESPONSE changes
     * nothing.
     */
    private suspend fun recheckJob() {
        val a =
            attempt.get()
        // Две пробы с паузой; предупреждение только если обе подтверждают прямой маршрут.
        var results = ArrayList<Prober.Verdict>(2)
        repeat(2) {
            if (it > 0) delay(3500)
            results += Prober.judge(Prober.trace(), directIp)
        }
        // Results are discarded when a newer attempt started during the probes.
        if (attempt.get() != a) return
        if (results.any { it == Prober.Verdict.OK }) return
        if (results.all { it == Prober.Verdict.DIRECT }) {
            setStatus(a) {
                it.copy(
                    note = "Серверы RUMI сейчас не отвечают из вашей сети. Попробуйте другую локацию."
                )
            }
        }
    }

    /**
     * Requests an unrestricted non-VPN internet network and tracks it as the underlying network.
     * The first network seen, or a switch to another one, calls onNetworkChanged; losing the
     * tracked network clears it and schedules networkLostJob. The callback is stored only when the
     * request succeeds, so a later connect tries again after a failure.
     */
    private fun registerNetworkMonitor() {
        if (netCallback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val caps = cm.getNetworkCapabilities(network)
                // VPN transports are ignored so the tunnel itself is never recorded as underlying.
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return
                val changed = underlying != null && underlying != network
                val firstSighting = underlying == null
                underlying = network
                try {
                    // Tells the platform which network carries the tunnel's traffic; errors are
                    // ignored.
                    setUnderlyingNetworks(arrayOf(network))
                } catch (_: Exception) {
                }
                if (changed || firstSighting) onNetworkChanged()
            }

            override fun onLost(network: Network) {
                // Losing any network other than the tracked one changes nothing.
                if (network != underlying) return
                underlying = null
                try {
                    setUnderlyingNetworks(null)
                } catch (_: Exception) {
                }
                val a = attempt.get()
                netChangeJob?.cancel()
                netChangeJob = scope.launch {
                    networkLostJob(a)
                }
            }
        }
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        try {
            cm.requestNetwork(req, cb)
            netCallback = cb
        } catch (_: Exception) {
            Log.w(TAG, "network monitor unavailable")
        }
    }

    /**
     * Clears underlying as well, so the next establishTunnel declares no network until onAvailable
     * fires.
     */
    private fun unregisterNetworkMonitor() {
        netCallback?.let {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        netCallback = null
        underlying = null
    }

    // --- stats ---------------------------------------------------------

    private fun startStats() {
        // Every 2 s while the core runs, publishes the live core totals plus statsBase, so a
        // restarted core adds to earlier runs. Read under coreLock, so a stop that moves the
        // totals into statsBase is never counted twice.
        statsJob?.cancel()
        statsJob = scope.launch {
            while (isActive) {
                coreLock.withLock {
                    if (Rumicore.isRunning()) {
                        val s = readTotals()
                        VpnState.INSTANCE.setStats(
                            TrafficStats(
                                s.downBytes + statsBase.downBytes,
                                s.upBytes + statsBase.upBytes
                            )
                        )
                    }
                }
                delay(2000)
            }
        }
    }

    /** Останавливает ядро и запоминает счётчики, чтобы они лишь росли за сессию.
     *  Вызывать под coreLock. */
    private fun stopCoreLocked() {
        // Example: with statsBase at 100 bytes down and a core reporting 50, statsBase becomes 150
        // after the stop, and a new core counting from zero is shown as 150 plus its own count.
        if (Rumicore.isRunning()) {
            val s = readTotals()
            statsBase = TrafficStats(
                s.downBytes + statsBase.downBytes,
                s.upBytes + statsBase.upBytes,
            )
        }
        try {
            Rumicore.stop()
        } catch (_: Exception) {
        }
        try {
            // Only the duplicate is closed here; tun stays open for the next start.
            coreFd?.close()
        } catch (_: Exception) {
        }
        coreFd = null
    }

    /**
     * Reads the core's comma-separated totals: field 1 is download bytes and field 0 upload bytes;
     * a missing or non-numeric field counts as 0.
     */
    private fun readTotals(): TrafficStats {
        val parts = Rumicore.trafficTotals().split(',', limit = 6)
        return TrafficStats(
            parts.getOrNull(1)?.toLongOrNull() ?: 0,
            parts.getOrNull(0)?.toLongOrNull() ?: 0,
        )
    }

    // --- foreground notification --------------------------------------

    private fun startFg() {
        val sdk = Build.VERSION.SDK_INT
        // The system-exempted foreground type is used from Android 14 on; earlier versions pass no
        // type.
        val fgsType = if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED else 0
        val notification = notification()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, fgsType)
    }

    /**
     * Builds the ongoing silent notification from the current phase, with a tap intent to
     * MainActivity and a disconnect action except while disconnecting; all text passes through
     * UiStrings.text.
     */
    private fun notification(): Notification {
        val st = VpnState.INSTANCE.current
        val tap = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val disconnect = PendingIntent.getService(
            this, 1,
            Intent(this, BrateVelService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE
        )
        val (title, text) = when (st.phase) {
            VpnPhase.CONNECTED -> {
                val city = st.locationTitle
                // Страна выхода добавляется, только если она не совпадает с названием локации.
                val country = st.exitCountryCode
                    ?.let { LocationNames.INSTANCE.country(it) }
                    ?.takeIf { it != st.locationTitle }
                "Вы подключены" to listOfNotNull(city, country).joinToString(" · ")
                    .ifEmpty { "RUMI работает на этом устройстве" }
            }

            VpnPhase.CONNECTING -> "Подключаемся" to "Устанавливаем соединение с сервером"
            VpnPhase.RECONNECTING -> "Восстанавливаем связь" to "Соединение прервалось. Пробуем ещё раз"
            VpnPhase.OFFLINE -> "Нет интернета" to "Ждём Wi-Fi или мобильную сеть"
            // ERROR shows the stored error message, or a generic retry line when there is none.
            VpnPhase.ERROR -> "Нет связи с серверами RUMI" to (st.error
                ?: "Пробуем восстановить соединение")
            VpnPhase.DISCONNECTING -> "Отключаемся" to "Завершаем VPN-соединение"
            else -> "RUMI" to "VPN отключён"
        }
        val builder = NotificationCompat.Builder(this, "vpn")
            .setSmallIcon(R.drawable.ic_stat_rumi)
            .setContentTitle(UiStrings.text(this, title))
            .setContentText(UiStrings.text(this, text))
            .setContentIntent(tap)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
        if (st.phase != VpnPhase.DISCONNECTING) {
            builder.addAction(0, UiStrings.text(this, "Отключить"), disconnect)
        }
        return builder.build()
    }

    /**
     * Called when the system takes the VPN away; runs a normal disconnect with a note that
     * explains why.
     */
    override fun onRevoke() = beginDisconnect("VPN отключён в настройках Android или другим VPN-приложением.")

    /**
     * Bumps the attempt so any job still running sees itself as stale, then stops the core and
     * closes both descriptors directly, without locks, before the scope is cancelled at the end.
     */
    override fun onDestroy() {
        running = false
        VpnState.INSTANCE.setServiceRunning(false)
        attempt.incrementAndGet()
        if (tun != null || Rumicore.isRunning()) {
            try {
                Rumicore.stop()
            } catch (_: Exception) {
            }
            try {
                coreFd?.close()
            } catch (_: Exception) {
            }
            try {
                tun?.close()
            } catch (_: Exception) {
            }
            tun = null
            coreFd = null
        }
        val phase = VpnState.INSTANCE.current.phase
        // IDLE, ERROR and DENIED are final phases and are left alone; any other phase is reset to
        // IDLE.
        if (phase != VpnPhase.IDLE && phase != VpnPhase.ERROR && phase != VpnPhase.DENIED) {
            // Сервис уничтожен вне транзакции — возвращаем стартовый экран.
            VpnState.INSTANCE.update {
                it.copy(
                    phase = VpnPhase.IDLE,
                    connectedSince = null,
                )
            }
        }
        unregisterNetworkMonitor()
        runCatching { RumiWidgets.updateAll(this) }
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Cancels the stats, monitor and network-change jobs but not sessionJob, which may be the
     * caller. It stops the core under coreLock on IO, drops the stored config, unregisters the
     * callback, closes the tunnel and resets statsBase so the next session counts from zero.
     */
    private suspend fun teardown() {
        statsJob?.cancel()
        monitorJob?.cancel()
        netChangeJob?.cancel()
        coreLock.withLock {
            withContext(Dispatchers.IO) { stopCoreLocked() }
            coreConfig = null
        }
        unregisterNetworkMonitor()
        val old = tun
        tun = null
        try {
            old?.close()
        } catch (_: Exception) {
        }
        statsBase = TrafficStats(0, 0)
    }

    /**
     * a is passed on as the attempt number.
     */
    internal fun startMonitor(a: Long, reconnecting: Boolean = false) {
        monitorJob?.cancel()
        monitorJob = scope.launch { monitorLoop(a, reconnecting) }
    }

    /** После неудачной перепроверки живого туннеля пробуем восстановить его снова. */
    private suspend fun monitorLoop(a: Long, reconnecting: Boolean) {
        // Returns at once unless called after a failed reconnect check; after a successful verify
        // it runs with reconnecting false and does nothing.
        if (!reconnecting || attempt.get() != a) return
        restartCoreQuietly(a)
        verify(a, reconnecting = true)
    }

    /**
     * Applies transform only when both the service counter and the stored status belong to attempt
     * a, then reposts the notification, which is rebuilt even if the update skipped the transform.
     */
    internal fun setStatus(a: Long, transform: (VpnStatus) -> VpnStatus) {
        if (attempt.get() != a) return
        VpnState.INSTANCE.update { if (it.attempt == a && attempt.get() == a) transform(it) else it }
        // Уведомление пересобирается под новый статус.
        try {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notification())
        } catch (_: Exception) {
        }
    }

    /**
     * An unmanaged context needs the same URL, no active native binding and permission for the URL
     * for the current user. A managed one also needs the same signed-in owner, the same identity
     * anchor and an unchanged native target. A null URL or owner always fails.
     */
    private fun targetContextCurrent(expected: TargetContext): Boolean {
        val snap = g
        val u = expected.url
        if (u == null || snap.subscriptionUrl != u) return false
        if (!expected.managed) {
            return !snap.nativeTargets.hasActiveBinding() &&
                    snap.nativeTargets.allowsUrl(
                        snap.sessions.get()?.userId,
                        snap.sessions.getIdentityAnchor(),
                        u
                    )
        }
        val owner = expected.owner ?: return false
        val current = snap.sessions.get()
        return current?.userId == owner &&
                snap.sessions.getIdentityAnchor() == expected.anchor &&
                expected.target != null &&
                snap.nativeTargets.get(owner)?.target == expected.target &&
                snap.nativeTargets.allowsUrl(owner, expected.anchor, u)
    }

    /** Снимок аккаунта и подписки, к которым привязана попытка подключения. */
    private fun captureTargetContext(): TargetContext {
        val snap = g
        val userId = snap.sessions.get()?.userId
        // managed when any native binding is active or the current user has a native context; with
        // no signed-in user only the first counts.
        val managed =
            snap.nativeTargets.hasActiveBinding() ||
                    userId?.let { snap.nativeTargets.hasContext(it) } == true
        return TargetContext(
            url = snap.subscriptionUrl,
            managed = managed,
            owner = userId,
            anchor = snap.sessions.getIdentityAnchor(),
            target = userId?.let { snap.nativeTargets.get(it)?.target },
        )
    }

    private fun stopSelfSafely() {
        // The notification is removed before the stop, so it does not stay behind.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        const val ACTION_CONNECT = "com.bratevel.app.action.CONNECT"
        const val ACTION_DISCONNECT = "com.bratevel.app.action.DISCONNECT"
        const val ACTION_RECHECK = "com.bratevel.app.action.RECHECK"
        const val EXTRA_LOCATION = "location"
        private const val NOTIFICATION_ID = 17
        private const val TAG = "BrateVel"

        /** Сервис жив в этом процессе. */
        @Volatile
        var running: Boolean = false
            /**
             * Set true in onCreate and false in onDestroy; the private setter keeps other code
             * from changing it.
             */
            private set

        const val NO_CONSENT_MSG =
            "Откройте RUMI и подтвердите обработку данных — без этого VPN не включается."

        fun connect(context: Context, locationId: String?) {
            val intent = Intent(context, BrateVelService::class.java)
                .setAction(ACTION_CONNECT)
                .putExtra(EXTRA_LOCATION, locationId)
            // startForegroundService requires the service to call startForeground soon; the
            // CONNECT branch does so through startFg before any other work.
            context.startForegroundService(intent)
        }

        fun disconnect(context: Context) {
            // Сервиса нет — не будим его, просто сбрасываем фазу.
            if (!running) {
                VpnState.INSTANCE.update {
                    it.copy(
                        phase = VpnPhase.IDLE,
                        error = null,
                        errorCode = null
                    )
                }
                return
            }
            try {
                context.startService(
                    Intent(context, BrateVelService::class.java).setAction(ACTION_DISCONNECT)
                )
            } catch (_: IllegalStateException) {
                // Запуск сервиса сейчас запрещён — просто сбрасываем фазу.
                VpnState.INSTANCE.update { it.copy(phase = VpnPhase.IDLE) }
            }
        }

        /**
         * Sent only to a running service in CONNECTED, ERROR or OFFLINE; other phases are busy
         * with their own flow.
         */
        fun recheck(context: Context) {
            if (running && VpnState.INSTANCE.current.phase in setOf(
                    VpnPhase.CONNECTED,
                    VpnPhase.ERROR,
                    VpnPhase.OFFLINE
                )
            ) {
                context.startService(
                    Intent(context, BrateVelService::class.java).setAction(ACTION_RECHECK)
                )
            }
        }
    }

    /**
     * Handed to the core: converts its Long descriptor to Int and calls VpnService.protect, which
     * keeps that socket outside the tunnel.
     */
    private val protector =
        object : Protector {
        override fun protect(fd: Long): Boolean = this@BrateVelService.protect(fd.toInt())
    }
}
