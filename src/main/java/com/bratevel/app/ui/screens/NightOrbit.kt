/*
 * Hosts a web page inside a Compose screen and keeps it in sync with app state. On every
 * recomposition, orbitSnapshot turns UiState into JSON, and the app pushes it into the page
 * through window.rumiOrbit?.update. The page sends actions back as JSON strings through the
 * RumiAndroid bridge; these run on the view's thread and go to AppViewModel methods or to the
 * caller's callbacks. Server pings are measured only while the page reports its server list as
 * open, and the results feed back into the next snapshot.
 */
package com.bratevel.app.ui.screens

import android.annotation.SuppressLint
import android.view.HapticFeedbackConstants
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.bratevel.app.data.Access
import com.bratevel.app.data.isExpired
import com.bratevel.app.ui.AppViewModel
import com.bratevel.app.ui.Connection
import com.bratevel.app.ui.Fmt
import com.bratevel.app.ui.OrbitServerPings
import com.bratevel.app.ui.Page
import com.bratevel.app.ui.Sheet
import com.bratevel.app.ui.UiState
import com.bratevel.app.ui.UiStrings
import com.bratevel.app.ui.serverLocationLabel
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Android-реализация: WebView с интерфейсом, загружаемым напрямую из assets.

const val ORBIT_ORIGIN = "https://orbit.example/"

/**
 * The WebView is built once in factory, so the bridge and client read state and callbacks through
 * rememberUpdatedState holders rather than through values captured at first composition.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun NightOrbit(state: UiState, model: AppViewModel, modifier: Modifier = Modifier, onAppIcon: () -> Unit, onTab: (String) -> Unit, onWebView: (WebView?) -> Unit) {
    val local = LocalContext.current
    // Only the page's "serverListVisibility" action sets this flag, and pings are measured only
    // while it is true.
    var showServerList by remember { mutableStateOf(false) }
    var serverPings by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val pingedCountries = state.countries
    val pingedProfile = state.keyPreview
    val pingedServerRefresh = state.serverRefreshReply?.takeIf { it.result == "success" }?.id
    // The effect restarts when the list opens or closes, when the country list or key changes, or
    // when a refresh succeeds with a new id. A restart cancels any measurement still running.
    LaunchedEffect(showServerList, pingedCountries, pingedProfile, pingedServerRefresh) {
        if (!showServerList) return@LaunchedEffect
        // The map is cleared first so old latencies are not shown during a new round. It stays
        // empty if no route is found below.
        serverPings = emptyMap()
        val profiles = model.orbitPingProfiles()
        // Without an underlying network to probe over, measurement stops here.
        val route = OrbitServerPings.underlyingNetwork(local) ?: return@LaunchedEffect
        OrbitServerPings.measure(
            profiles,
            { server -> OrbitServerPings.probe(route, server) },
            { serverPings = it },
        )
    }
    // The client and the "ready" handler read this delegate, so they send the latest snapshot,
    // including current pings and reduce-motion, not the first one.
    val snapshot by rememberUpdatedState(orbitSnapshot(state, LocalReduceMotion.current, serverPings))
    val currentOnAppIcon by rememberUpdatedState(onAppIcon)
    val currentOnTab by rememberUpdatedState(onTab)
    // The "trial" and "russiaMode" handlers need current values even though the bridge lambda was
    // created only once.
    val currentState by rememberUpdatedState(state)
    AndroidView(modifier = modifier, factory = { context ->
        OrbitWebView(context).apply {
            setBackgroundColor(android.graphics.Color.rgb(8, 7, 13))
            // JavaScript is needed for the bridge and the update calls. With storage and file or
            // content access off, the page gets only what OrbitWebViewClient serves.
            settings.javaScriptEnabled = true; settings.domStorageEnabled = false; settings.allowFileAccess = false; settings.allowContentAccess = false
            settings.textZoom = 100
            settings.setSupportZoom(false)
            overScrollMode = WebView.OVER_SCROLL_NEVER; isVerticalScrollBarEnabled = false; isHorizontalScrollBarEnabled = false
            webViewClient = OrbitWebViewClient(context) { snapshot }
            // Each message is posted to the view's thread before it touches the model or Compose
            // state. Malformed JSON is dropped. A missing "value" becomes an empty string, and
            // unknown actions do nothing.
            addJavascriptInterface(OrbitBridge { message -> post {
                val payload = runCatching { JSONObject(message) }.getOrNull() ?: return@post
                val value = payload.optString("value")
                when (payload.optString("action")) {
                    "toggle" -> model.onLaunch()
                    "tab" -> currentOnTab(value)
                    "appIcon" -> currentOnAppIcon()
                    "plans" -> model.open(Sheet.PLANS)
                    "trial" -> {
                        val orbitState = currentState
                        // Eligibility is checked again here, so a stale tap starts no trial when
                        // the user is signed out, a trial is already starting, any access exists,
                        // or a key is set.
                        val trialAvailable = orbitState.accountSignedIn && orbitState.homeTrialEligible && !orbitState.homeTrialBusy && orbitState.access == Access.NONE && orbitState.keyPreview.isBlank()
                        if (trialAvailable) model.startFreeTrial()
                    }
                    "exceptions" -> model.open(Sheet.SITES)
                    "russiaMode" -> { val enabled = value == "true"; if (enabled != currentState.russianSitesDirect) model.toggleRussianSitesDirect() }
                    "licenses" -> model.open(Sheet.PRIVACY)
                    "serverListVisibility" -> showServerList = value == "true"
                    "support" -> model.navigate(Page.HELP)
                    "signIn", "signInForPlans" -> model.openLoginIfNeeded()
                    "devices" -> model.open(Sheet.DEVICES)
                    "logout" -> model.open(Sheet.REMOVE)
                    "delete" -> model.links.accountDeletionWebsite.takeIf { it.isNotEmpty() }?.let(model::openUrl)
                    "selectServer" -> model.switchCountry(value)
                    "favorite" -> model.toggleFavoriteCountry(value)
                    "refresh" -> model.refreshServers(value)
                    "import" -> model.open(Sheet.WAYS)
                    "androidSettings" -> model.navigate(Page.SETTINGS)
                    "haptic" -> performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    "ready" -> evaluateJavascript("window.rumiOrbit?.update($snapshot)", null)
                }
            } }, "RumiAndroid")
            // The URL is under ORBIT_ORIGIN so the client serves it from assets. onRelease later
            // clears the caller's reference, removes the bridge and destroys the view.
            onWebView(this); loadUrl("${ORBIT_ORIGIN}index.html")
        }
    }, update = { it.evaluateJavascript("window.rumiOrbit?.update($snapshot)", null) }, onRelease = { onWebView(null); it.removeJavascriptInterface("RumiAndroid"); it.stopLoading(); it.destroy() })
}

/**
 * Every derived flag is computed here, so the page only renders. pings maps server id to a latency
 * value, and an empty map is sent as {}.
 */
fun orbitSnapshot(state: UiState, reduced: Boolean, pings: Map<String, Int> = emptyMap()): String {
    // Several states collapse into one phase: ERROR, OFFLINE and DENIED all show as "failed", and
    // any unlisted state shows as "disconnected".
    val phase = when (state.vpn) { Connection.CONNECTED -> "connected"; Connection.CONNECTING, Connection.RECONNECTING -> "connecting"; Connection.DISCONNECTING -> "disconnecting"; Connection.ERROR, Connection.OFFLINE, Connection.DENIED -> "failed"; else -> "disconnected" }
    // This is null when the selected id is not in the list. The flag then gets an empty code and
    // shows "↗".
    val country = state.countries.firstOrNull { it.id == state.country }
    // An expired access still counts as configured but not as paid. So a signed-in user with an
    // expired plan gets needsSubscription.
    val paid = state.access != Access.NONE && !state.access.isExpired()
    val configured = state.access != Access.NONE || state.keyPreview.isNotBlank()
    return JSONObject().apply {
        put("phase", phase)
        // Milliseconds become whole seconds, and null becomes 0.
        put("connectedSince", (state.connectedSince ?: 0L) / 1000)
        put("canAct", state.vpn != Connection.DISCONNECTING)
        put("reduced", reduced)
        put("guest", !state.accountSignedIn && !configured)
        put("needsSubscription", state.accountSignedIn && !paid)
        put("serverTitle", UiStrings.text(homeLocationText(state)))
        // While connected, the VPN's reported exit country wins, and the selected country is used
        // only if none is reported.
        put("serverFlag", orbitSnapshotFlag(if (state.vpn == Connection.CONNECTED) state.vpnExitCountryCode ?: country?.code.orEmpty() else country?.code.orEmpty()))
        put("servers", JSONArray().apply { state.countries.forEach { server -> put(JSONObject().apply {
            // The automatic entry keeps its own title. The others get a combined label, and their
            // subtitle is always sent empty.
            put("id", server.id); put("title", UiStrings.text(if (server.title == "Автовыбор") server.title else serverLocationLabel(server.title, server.subtitle))); put("subtitle", ""); put("flag", orbitSnapshotFlag(server.code)); put("selected", state.country == server.id)
            put("favorite", server.id in state.favoriteCountryIds); put("automatic", server.id == "auto" || server.title == "Автовыбор")
        }) } })
        put("refreshing", state.serversRefreshing)
        put("serverMessage", UiStrings.text(state.serversRefreshMessage.orEmpty()))
        put("serverPings", JSONObject(pings))
        // A missing reply is sent as an empty object, never null.
        put("serverRefreshReply", state.serverRefreshReply?.let { JSONObject().put("id", it.id).put("result", it.result) } ?: JSONObject())
        // An import error takes precedence over the VPN detail text.
        put("homeMessage", UiStrings.text(state.importError ?: state.vpnDetail.orEmpty()))

        // For example, an active access with daysLeft 12.7 is truncated to 12 and shown through
        // Fmt.days. A null daysLeft falls back to the generic title.
        val subscriptionTitle = if (state.access == Access.NONE) "Подписка"
        else if (state.access.isExpired()) "Срок истёк"
        else state.daysLeft?.toInt()?.let(Fmt::days) ?: "Подписка"
        put("subscriptionTitle", UiStrings.text(subscriptionTitle))
        put("trialActionAvailable", state.accountSignedIn && !configured && state.homeTrialEligible)
        put("websiteOffer", (state.websiteSubscriptionOffer || state.siteTributeOffer) && !paid)
        // This uses the same condition as trialActionAvailable. Busy is sent separately, and the
        // native handler also refuses while busy.
        put("trial", JSONObject().put("eligible", state.accountSignedIn && !configured && state.homeTrialEligible).put("busy", state.homeTrialBusy))
        put("subscriptionActive", paid)
        // The prefixed date, in the UI language, appears only when expiresAt is set, and is empty
        // otherwise.
        put("expiryLabel", state.expiresAt?.let { UiStrings.text("до ${SimpleDateFormat("d MMMM yyyy", UiStrings.locale()).format(Date(it))}") }.orEmpty())
        put("signedIn", state.accountSignedIn); put("hasAccount", configured); put("accountName", state.accountDisplayName.orEmpty())
        put("russiaMode", state.russianSitesDirect); put("showPlans", false)
    }.toString()
}

/**
 * Each letter maps to a Unicode regional indicator symbol, and two of them form a flag. For
 * example, "de" becomes "DE", then U+1F1E9 U+1F1EA. Anything not exactly two ASCII letters, such
 * as "" or "GBR", gives "↗".
 */
private fun orbitSnapshotFlag(code: String): String {
    val value = code.uppercase(Locale.ROOT); if (value.length != 2 || value.any { it !in 'A'..'Z' }) return "↗"
    return value.map { String(Character.toChars(0x1F1E6 - 'A'.code + it.code)) }.joinToString("")
}
