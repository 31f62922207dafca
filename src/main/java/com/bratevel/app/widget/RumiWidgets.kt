/*
 * Draws both home-screen widgets from one WidgetSnapshot of VpnState, AppPrefs and the subscription,
 * with the control WidgetPolicy chooses, and turns their button broadcasts into service connects and
 * disconnects. Every render hands its command buttons to WidgetCommandClaims, so each broadcast is
 * accepted at most once; WidgetCommands dispatches it, and a refusal is remembered by
 * WidgetFallback and opens the app instead. start redraws on every change of the VPN status or of
 * the service's running flag.
 */
package com.bratevel.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.view.View
import android.widget.RemoteViews
import com.bratevel.app.MainActivity
import com.bratevel.app.R
import com.bratevel.app.RumiApp
import com.bratevel.app.data.Consent
import com.bratevel.app.ui.UiStrings
import com.bratevel.app.vpn.BrateVelService
import com.bratevel.app.vpn.VpnPhase
import com.bratevel.app.vpn.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Keeps one set of command claims, one command dispatcher and one fallback record for the whole
 * process, shared by updateAll, which issues claims and draws buttons, and receiveCommand, which
 * checks a claim, dispatches, and then redraws. Each snapshot either path uses goes through
 * fallback.apply, the same instance receiveCommand records refusals in. A command broadcast is
 * honoured only if it carries the nonce and generation of the render that drew its button, so
 * updateAll must register claims before the buttons it draws are used.
 */
object RumiWidgets {
    private const val ACTION_CONNECT = "com.bratevel.app.widget.CONNECT"
    private const val ACTION_DISCONNECT = "com.bratevel.app.widget.DISCONNECT"
    private const val ACTION_OPEN = "com.bratevel.app.widget.OPEN"
    private const val ACTION_OPEN_LOCATIONS = "com.bratevel.app.widget.OPEN_LOCATIONS"
    /**
     * These two extras carry the render token from claims.render, and claims.claim checks them
     * against the render that drew the button.
     */
    private const val EXTRA_NONCE = "com.bratevel.app.widget.NONCE"
    private const val EXTRA_GENERATION = "com.bratevel.app.widget.GENERATION"

    private val claims = WidgetCommandClaims()
    private val commands = WidgetCommands()
    private val fallback = WidgetFallback()
    /**
     * SupervisorJob stops one failing child from cancelling the scope, and Dispatchers.Main runs
     * each redraw from start on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * watcher and watched are only changed inside the synchronized start.
     */
    private var watcher: Job? = null
    private var watched: Context? = null

    /** Следит за состоянием VPN и перерисовывает виджеты; повторный вызов ничего не добавляет. */
    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext
        // A second call with the same application context while the job is alive does nothing; a
        // different context, or a finished job, cancels the old watcher and starts a new one.
        if (watcher?.isActive == true && watched === app) return
        watcher?.cancel()
        watched = app
        watcher = scope.launch {
            // distinctUntilChanged drops a repeat of an equal status and running pair, and
            // runCatching keeps a failed redraw from ending collection.
            VpnState.INSTANCE.status.combine(VpnState.INSTANCE.serviceRunning) { status, running -> status to running }
                .distinctUntilChanged()
                .collect { runCatching { updateAll(app) } }
        }
    }

    fun updateAll(context: Context) {
        val app = context.applicationContext
        // With no widget manager, or no placed widgets below, nothing is drawn and claims.render
        // is not called, so the previous render's claims stay as they were.
        val manager = AppWidgetManager.getInstance(app) ?: return
        val widgets = listOf(
            RumiCompactWidget::class.java to R.layout.rumi_widget_compact,
            RumiWideWidget::class.java to R.layout.rumi_widget_wide,
        ).flatMap { (provider, layout) ->
            manager.getAppWidgetIds(ComponentName(app, provider)).map { Triple(it, provider, layout) }
        }
        if (widgets.isEmpty()) return
        val snapshot = currentSnapshot(app)
        val control = WidgetPolicy.INSTANCE.control(snapshot)
        // One control is chosen for all widgets; when it maps to no command, such as OPEN, an
        // empty map is claimed, so no broadcast of this render can be accepted.
        val command = when (control) {
            WidgetControl.CONNECT -> ACTION_CONNECT
            WidgetControl.DISCONNECT -> ACTION_DISCONNECT
            else -> null
        }
        // Только кнопки этой отрисовки могут передать команду.
        val render = claims.render(
            if (command == null) emptyMap()
            else widgets.associate { (id, provider, _) -> id to stableKey(provider, command) }
        )
        for ((id, provider, layout) in widgets) {
            manager.updateAppWidget(id, draw(app, layout, snapshot, control) { action ->
                val intent = Intent(app, provider).setAction(action)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .putExtra(EXTRA_NONCE, render.nonce)
                    .putExtra(EXTRA_GENERATION, render.generation)
                // The request code is the widget id, so each widget keeps its own broadcast, and
                // FLAG_UPDATE_CURRENT replaces the extras of an existing one with this render's
                // nonce and generation.
                PendingIntent.getBroadcast(
                    app, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            })
        }
    }

    /**
     * A broadcast from a button of an older render is refused by its claim and only redraws. A
     * claimed command that WidgetCommands does not launch, because the widget is no longer ready
     * (for example the VPN permission was withdrawn), is recorded in WidgetFallback and opens the
     * app.
     */
    internal fun receiveCommand(context: Context, intent: Intent, provider: Class<out RumiWidgetProvider>) {
        val app = context.applicationContext
        // A broadcast without an action is ignored entirely, with no claim and no redraw.
        val action = intent.action ?: return
        // A missing widget id becomes INVALID_APPWIDGET_ID and a missing generation becomes -1;
        // the key is built from the receiving provider, so a compact widget's claim cannot be used
        // by the wide one.
        val claimed = claims.claim(
            intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID),
            stableKey(provider, action),
            intent.getStringExtra(EXTRA_NONCE),
            intent.getLongExtra(EXTRA_GENERATION, -1L),
        )
        if (claimed) {
            // seen stays null unless dispatch asks for a snapshot, and failed is set only through
            // consumeFailure.
            var seen: WidgetSnapshot? = null
            var failed = false
            val launched = commands.dispatch(
                action,
                System.currentTimeMillis(),
                snapshot = { currentSnapshot(app).also { seen = it } },
                connect = { connect(app) },
                disconnect = { disconnect(app) },
                consumeFailure = { failed = true },
            )
            // Copied into a local val so the null check below can smart-cast it, which the
            // captured var does not allow.
            val snapshot = seen
            // Виджет не готов к команде или запуск не удался: отказ запоминается, открывается RUMI.
            if (!launched && snapshot != null && (failed || WidgetPolicy.INSTANCE.control(snapshot) == WidgetControl.OPEN)) {
                fallback.recordRejection(snapshot)
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not from an activity.
                app.startActivity(openIntent(app, ACTION_OPEN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // Every command broadcast with an action, claimed or not, ends in a fresh render with new
        // claims.
        updateAll(app)
    }

    internal fun currentSnapshot(context: Context): WidgetSnapshot {
        val graph = RumiApp.graph(context)
        val status = VpnState.INSTANCE.current
        return fallback.apply(
            WidgetSnapshot(
                phase = status.phase,
                serviceRunning = VpnState.INSTANCE.serviceRunning.value,
                locationTitle = status.locationTitle,
                consentCurrent = graph.prefs.getDataConsent() >= Consent.VERSION,
                hasSubscription = graph.subscriptionUrl != null,
                accessExpired = graph.access.value?.expired(System.currentTimeMillis()) == true,
                permissionGranted = VpnService.prepare(context) == null,
            )
        )
    }

    /** Подключение к сохранённой локации. */
    internal fun connect(context: Context) {
        // The saved location id is passed as stored, including null.
        BrateVelService.connect(context, RumiApp.graph(context).prefs.getLocationId())
    }

    internal fun disconnect(context: Context) {
        BrateVelService.disconnect(context)
    }

    /**
     * For example the compact provider with CONNECT gives
     * "com.bratevel.app.widget.RumiCompactWidget/com.bratevel.app.widget.CONNECT", so connect and
     * disconnect claims never match each other.
     */
    private fun stableKey(provider: Class<*>, action: String) = provider.name + "/" + action

    /** MainActivity открывает экран локаций по действию OPEN_LOCATIONS. */
    private fun openIntent(context: Context, action: String) =
        Intent(context, MainActivity::class.java).setAction(action).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

    /**
     * ACTION_OPEN uses request code 0 and every other action, such as OPEN_LOCATIONS, uses 1.
     */
    private fun open(context: Context, action: String) = PendingIntent.getActivity(
        context, if (action == ACTION_OPEN) 0 else 1, openIntent(context, action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun draw(
        context: Context,
        layout: Int,
        snapshot: WidgetSnapshot,
        control: WidgetControl,
        command: (String) -> PendingIntent,
    ): RemoteViews {
        val phase = WidgetPolicy.INSTANCE.normalizedPhase(snapshot)
        val views = RemoteViews(context.packageName, layout)
        // ready only describes setup; it decides whether an OPEN control shows the permission text
        // or the setup text.
        val ready = snapshot.consentCurrent && snapshot.hasSubscription && !snapshot.accessExpired
        // Order matters: with consent current, a subscription, unexpired access and no VPN
        // permission, control is OPEN and the permission text wins over any phase; ERROR and
        // DENIED share one text, and every other phase reads as disconnected.
        val status = when {
            control == WidgetControl.OPEN && ready && !snapshot.permissionGranted -> R.string.rumi_widget_permission
            control == WidgetControl.OPEN -> R.string.rumi_widget_setup
            phase == VpnPhase.CONNECTED -> R.string.rumi_widget_connected
            phase == VpnPhase.CONNECTING -> R.string.rumi_widget_connecting
            phase == VpnPhase.RECONNECTING -> R.string.rumi_widget_reconnecting
            phase == VpnPhase.DISCONNECTING -> R.string.rumi_widget_disconnecting
            phase == VpnPhase.OFFLINE -> R.string.rumi_widget_offline
            phase == VpnPhase.ERROR || phase == VpnPhase.DENIED -> R.string.rumi_widget_error
            else -> R.string.rumi_widget_disconnected
        }
        views.setTextViewText(R.id.rumi_widget_status, context.getString(status))
        // Each render builds fresh RemoteViews, so any phase other than CONNECTED keeps the
        // layout's own text colour.
        if (phase == VpnPhase.CONNECTED) {
            views.setTextColor(R.id.rumi_widget_status, context.getColor(R.color.rumi_widget_green))
        }
        val saved = RumiApp.graph(context).prefs.getLocationId()
        // Without a title in the status, a blank or "auto" saved id shows the automatic-location
        // text and any other id shows the from-settings text.
        val location = snapshot.locationTitle?.let { UiStrings.text(context, it) } ?: context.getString(
            if (saved.isNullOrBlank() || saved == "auto") R.string.rumi_widget_auto_location
            else R.string.rumi_widget_location_from_settings
        )
        views.setTextViewText(R.id.rumi_widget_location, location)
        views.setContentDescription(R.id.rumi_widget_location, context.getString(R.string.rumi_widget_choose_location))
        views.setOnClickPendingIntent(R.id.rumi_widget_location, open(context, ACTION_OPEN_LOCATIONS))
        // Tapping anywhere outside the location text and the button opens the app.
        views.setOnClickPendingIntent(R.id.rumi_widget_root, open(context, ACTION_OPEN))
        when (control) {
            WidgetControl.CONNECT -> {
                views.setTextViewText(R.id.rumi_widget_button, context.getString(R.string.rumi_widget_connect))
                views.setOnClickPendingIntent(R.id.rumi_widget_button, command(ACTION_CONNECT))
            }
            WidgetControl.DISCONNECT -> {
                views.setTextViewText(R.id.rumi_widget_button, context.getString(R.string.rumi_widget_disconnect))
                views.setInt(R.id.rumi_widget_button, "setBackgroundResource", R.drawable.rumi_widget_button_stop)
                views.setOnClickPendingIntent(R.id.rumi_widget_button, command(ACTION_DISCONNECT))
            }
            // The OPEN button starts the activity directly and uses no claimed broadcast.
            WidgetControl.OPEN -> {
                views.setTextViewText(R.id.rumi_widget_button, context.getString(R.string.rumi_widget_open))
                views.setOnClickPendingIntent(R.id.rumi_widget_button, open(context, ACTION_OPEN))
            }
            // Пока VPN отключается, кнопки нет.
            else -> views.setViewVisibility(R.id.rumi_widget_button, View.GONE)
        }
        return views
    }
}
