/*
 * Builds the app's top-level Compose screen. RumiRoot collects the view model's state and derives
 * an effective state that forces the login sheet for a guest on the home page. It measures
 * system-bar, cutout and keyboard insets, then layers the header, the current page, the bottom
 * navigation, a toast, the sheet host and overlays inside one Box. It publishes the reduce-motion
 * flag and whether the lifecycle is resumed through two composition locals that descendants read.
 * Back presses go in a fixed order: the orbit icon overlay first, then the orbit web view's own
 * page, then model.back(), and finally the caller's onBack.
 */
package com.bratevel.app.ui.screens

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bratevel.app.ui.AppViewModel
import com.bratevel.app.ui.Page
import com.bratevel.app.ui.RumiIcons
import com.bratevel.app.ui.Sheet
import com.bratevel.app.ui.UiState
import com.bratevel.app.ui.UiStrings
import com.bratevel.app.ui.components.Ico
import com.bratevel.app.ui.components.LocalizedText
import com.bratevel.app.ui.components.buttonTap
import com.bratevel.app.ui.components.tap
import com.bratevel.app.ui.requiresGuestEntry
import com.bratevel.app.ui.theme.LocalRumi
import com.bratevel.app.ui.theme.ts
import kotlin.math.max

/**
 * RumiRoot sets this to true only while the lifecycle is at least RESUMED. Outside any provider it
 * defaults to true, so motion runs when nothing overrides it.
 */
val LocalMotionActive = staticCompositionLocalOf { true }

/**
 * Draws three equal-width tabs. page only decides which tab is highlighted; a tap passes that
 * tab's Page to onPageSelected, and the caller does the navigating.
 */
@Composable
private fun BottomNav(page: Page, onPageSelected: (Page) -> Unit) {
    val colors = LocalRumi.current
    // Density is needed because drawBehind works in pixels. The separator is drawn half a dp below
    // the top with a stroke one dp wide, so the stroke sits fully inside the row. At density 3,
    // for example, the line is at y 1.5px with a 3px stroke covering 0 to 3px.
    val localDensity = LocalDensity.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .background(colors.surface)
            .drawBehind {
                // 1dp separator line along the top edge
                drawLine(
                    colors.line,
                    Offset(0f, localDensity.density * 0.5f),
                    Offset(size.width, localDensity.density * 0.5f),
                    localDensity.density,
                )
            }
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        // The order of this list sets the tab order from left to right. Pages not listed here,
        // such as MANUAL and QR, match no tab, so no tab is highlighted on them.
        listOf(
            Triple(Page.HOME, "VPN", RumiIcons.lightningBolt),
            Triple(Page.SETTINGS, "Настройки", RumiIcons.gear),
            Triple(Page.HELP, "Поддержка", RumiIcons.questionMarkCircled),
        ).forEach { (itemPage, label, icon) ->
            val selected = page == itemPage
            // weight(1f) splits the row width evenly between the tabs. The clip comes before tap
            // so the touch feedback stays inside the rounded shape. The selected semantics exposes
            // the highlight to accessibility services.
            Column(
                Modifier
                    .weight(1f)
                    .heightIn(min = 64.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .tap { onPageSelected(itemPage) }
                    .padding(horizontal = 4.dp)
                    .semantics { this.selected = selected },
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The pill behind the icon takes the soft blue only for the selected tab;
                // otherwise it matches the row's surface colour and does not show.
                Box(
                    Modifier
                        .size(width = 56.dp, height = 28.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (selected) colors.blueSoft else colors.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    Ico(icon, 22.dp, if (selected) colors.blue else colors.muted)
                }
                LocalizedText(
                    label,
                    color = if (selected) colors.blue else colors.muted,
                    textAlign = TextAlign.Center,
                    style = ts(13f, 18f),
                )
            }
        }
    }
}

/**
 * The title row always navigates home. On HOME the right side shows a button that opens the SITES
 * sheet and an overflow menu; on any other page it shows a single close button that returns home.
 */
@Composable
private fun Header(state: UiState, model: AppViewModel) {
    val colors = LocalRumi.current
    // The menu's open flag is local, remembered UI state. Each menu item clears it before
    // navigating so the menu does not stay open on the next page.
    var menuOpen by remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 24.dp, vertical = 4.dp),
    ) {
        // The tap target is at least 48dp tall for touch. Its content description is localized
        // through UiStrings.text, the same way as the other buttons in this file.
        Row(
            Modifier
                .align(Alignment.CenterStart)
                .heightIn(min = 48.dp)
                .tap(label = "RUMI — на главную") { model.navigate(Page.HOME) }
                .semantics { contentDescription = UiStrings.text("RUMI — на главную") },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LocalizedText(
                "RUMI VPN",
                color = colors.ink,
                style = ts(21f, 28f, FontWeight.Bold, -0.3f),
            )
        }
        Row(
            Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (state.page == Page.HOME) {
                IconButton(RumiIcons.plus, "Сайты без VPN") { model.open(Sheet.SITES) }
                // This wrapper Box anchors the DropdownMenu to the 48dp trigger, so the menu pops
                // up from that button.
                Box {
                    Box(
                        Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .tap(label = "Меню RUMI") { menuOpen = true }
                            .semantics { contentDescription = UiStrings.text("Меню RUMI") },
                        contentAlignment = Alignment.Center,
                    ) {
                        LocalizedText("⋯", color = colors.blue, style = ts(28f, 32f))
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { LocalizedText("Настройки") },
                            onClick = {
                                menuOpen = false
                                model.navigate(Page.SETTINGS)
                            },
                        )
                        DropdownMenuItem(
                            text = { LocalizedText("Поддержка") },
                            onClick = {
                                menuOpen = false
                                model.navigate(Page.HELP)
                            },
                        )
                    }
                }
            } else {
                IconButton(RumiIcons.cross2, "Вернуться на главную") { model.navigate(Page.HOME) }
            }
        }
    }
}

/**
 * Draws a 48dp circular button with a 21dp icon. The description goes to buttonTap and is also
 * set, localized, as the accessibility content description.
 */
@Composable
fun IconButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    val colors = LocalRumi.current
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(colors.surface)
            .buttonTap(label = description, onClick = onClick)
            .semantics { contentDescription = UiStrings.text(description) },
        contentAlignment = Alignment.Center,
    ) {
        Ico(icon, 21.dp, colors.ink)
    }
}

/**
 * Fills the screen and pins the toast to the bottom above bottomPadding; a null message hides it
 * with a fade. During the fade-out the content is still composed while message is already null, so
 * the text falls back to an empty string.
 */
@Composable
private fun Toast(message: String?, bottomPadding: Dp) {
    val colors = LocalRumi.current
    Box(
        Modifier
            .fillMaxSize()
            .padding(start = 20.dp, end = 20.dp, bottom = bottomPadding),
        contentAlignment = Alignment.BottomCenter,
    ) {
        AnimatedVisibility(
            visible = message != null,
            enter = fadeIn(),
            exit = fadeOut(spring(stiffness = 400f)),
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.toast)
                    .padding(horizontal = 17.dp, vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                LocalizedText(
                    message ?: "",
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    style = ts(13f, 18.2f),
                )
            }
        }
    }
}

/**
 * When insets is given, its top and bottom replace the values measured from the window. Horizontal
 * safe-drawing insets are always applied to the root Box.
 */
@Composable
fun RumiRoot(
    model: AppViewModel,
    reduceMotion: Boolean,
    insets: Insets? = null,
    onBack: () -> Unit,
) {
    val state by model.state.collectAsStateWithLifecycle()
    val requiresGuestEntry = requiresGuestEntry(state)
    // effectiveState feeds only the sheet decisions: the sheet host, accessibility hiding, the
    // keyboard lift and the suggestion gate. It turns a guest on HOME with no sheet into the LOGIN sheet
    // without changing the model's state. The back handler and page choice still read the raw
    // state, so there the forced login sheet counts as no sheet.
    val effectiveState = if (requiresGuestEntry && state.page == Page.HOME && state.sheet == null) {
        state.copy(sheet = Sheet.LOGIN)
    } else {
        state
    }
    // Takes the larger of the system-bar and display-cutout insets. For example, a 24dp status bar
    // and a 32dp cutout give 32dp.
    val topInset = insets?.top ?: with(LocalDensity.current) {
        max(WindowInsets.systemBars.getTop(this), WindowInsets.displayCutout.getTop(this)).toDp()
    }
    val bottomInset = insets?.bottom ?: with(LocalDensity.current) {
        max(WindowInsets.systemBars.getBottom(this), WindowInsets.displayCutout.getBottom(this)).toDp()
    }
    val imeBottom = with(LocalDensity.current) { WindowInsets.ime.getBottom(this).toDp() }
    // Any positive keyboard height counts as the keyboard being visible.
    val imeVisible = imeBottom > 0.dp
    // Sheets with text input are lifted above the keyboard
    val imeUnderSheet = imeVisible && effectiveState.sheet in listOf(Sheet.LOGIN, Sheet.EMAIL, Sheet.INTERNATIONAL)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The initial value is read from the current lifecycle state, so the first frame is already
    // correct. Keying remember on lifecycle resets the value if the lifecycle owner changes.
    var resumed by remember(lifecycle) { mutableStateOf(lifecycle.currentState >= Lifecycle.State.RESUMED) }
    DisposableEffect(lifecycle) {
        // Every lifecycle event recomputes the flag, which is true only in RESUMED.
        // LocalMotionActive and the suggestion gate both depend on it.
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        // Removing the observer when this leaves composition, or when the lifecycle changes, stops
        // events from being delivered to a stale observer.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // These three values are reported by NightOrbit's callbacks and read by the back handler
    // below.
    var orbitPage by remember { mutableStateOf("main") }
    var webView by remember { mutableStateOf<WebView?>(null) }
    var sheetOpen by remember { mutableStateOf(false) }
    // An open icon overlay is closed first. On the home page with no sheet, the orbit web view is
    // sent back to its main page before the model handles back. Whenever model.back() returns
    // false, the press goes to the caller's onBack.
    BackHandler {
        if (sheetOpen) {
            sheetOpen = false
        } else if (state.sheet == null && state.page == Page.HOME) {
            if (orbitPage != "main") {
                // The optional chaining makes this call do nothing when the page script defines no
                // rumiOrbit. orbitPage changes only when NightOrbit reports a new page.
                webView?.evaluateJavascript("window.rumiOrbit?.navigate('main')", null)
            } else if (!model.back()) {
                onBack()
            }
        } else if (!model.back()) {
            onBack()
        }
    }
    CompositionLocalProvider(
        LocalReduceMotion provides reduceMotion,
        LocalMotionActive provides resumed,
    ) {
        val c = LocalRumi.current
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    if (state.page == Page.HOME) {
                        if (c.dark) Color(0xFF08070D) else Color(0xFFF4F8FD)
                    } else {
                        c.bg
                    },
                )
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
        ) {
            // A guest on the home page only sees the login sheet
            if (!(requiresGuestEntry && state.page == Page.HOME)) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .then(if (effectiveState.sheet != null) Modifier.clearAndSetSemantics { } else Modifier),
                ) {
                    Spacer(Modifier.height(topInset))
                    if (state.page != Page.HOME) Header(state, model)
                    if (state.page != Page.HOME) Spacer(Modifier.height(4.dp))
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                    ) {
                        when (state.page) {
                            Page.HOME -> NightOrbit(
                                state,
                                model,
                                Modifier.fillMaxSize(),
                                { sheetOpen = true },
                                { orbitPage = it },
                                { webView = it },
                            )
                            Page.MANUAL -> ManualPage(state, model, imeVisible)
                            Page.QR -> QrPage(state, model)
                            Page.SETTINGS -> SettingsPage(state, model)
                            Page.HELP -> HelpPage(state, model)
                        }
                    }
                    // The bottom navigation is hidden for guests, while the keyboard is up, and on
                    // HOME.
                    if (!requiresGuestEntry && !imeVisible && state.page != Page.HOME) {
                        BottomNav(state.page) { model.navigate(it) }
                    }
                    // When the keyboard is visible, its height replaces the system bottom inset
                    // instead of being added to it.
                    Spacer(Modifier.height(if (imeVisible) imeBottom else bottomInset))
                }
            }
            // With the keyboard hidden and a 24dp bottom inset, the toast sits 116dp up, above the
            // 72dp bottom navigation. With a 300dp keyboard it sits 312dp up.
            Toast(state.toast, (if (imeVisible) imeBottom else bottomInset) + (if (imeVisible) 12.dp else 92.dp))
            // For LOGIN, EMAIL and INTERNATIONAL, this container is lifted by the keyboard height
            // and the sheet gets no bottom padding of its own. Other sheets stay in place and get
            // the keyboard height or the system inset as their bottom padding.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(bottom = if (imeUnderSheet) imeBottom else 0.dp),
            ) {
                SheetHost(
                    effectiveState,
                    model,
                    topInset,
                    if (imeUnderSheet) 0.dp else if (imeVisible) imeBottom else bottomInset,
                )
            }
            // The icon overlay is drawn after the sheet host, so it appears above any sheet. It
            // closes through its own callback or a back press.
            if (sheetOpen) {
                NightOrbitIcons { sheetOpen = false }
            }
            // The suggestion appears only for a signed-in user who has consented, while the screen
            // is resumed, the model's suggestion flag is set and no sheet is shown, including the
            // forced login sheet.
            if (!requiresGuestEntry && resumed && state.consented && state.russianSitesSuggestion && effectiveState.sheet == null) {
                RussianSitesSuggestion(model::chooseRussianSitesSuggestion)
            }
        }
    }
}
