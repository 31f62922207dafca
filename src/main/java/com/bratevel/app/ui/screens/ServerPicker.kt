/*
 * Renders the server selection screen: a header with refresh and done controls, a search field, a
 * fading refresh-result line and a pull-to-refresh list of servers with favorite stars.
 * serverPickerRows keeps the countries that contain every whitespace-separated token of the query
 * and moves favorites to the top. ServerPicker remembers that list and draws a section header
 * wherever the favorite group starts or ends. Selection, favorites, query and refresh state all
 * belong to the caller and change only through the callbacks. The only local state is the scroll
 * position and the key of the row whose star was just tapped, so that row can slide into its new
 * section.
 */
package com.bratevel.app.ui.screens

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.bratevel.app.R
import com.bratevel.app.ui.CountryItem
import com.bratevel.app.ui.RumiIcons
import com.bratevel.app.ui.UiStrings
import com.bratevel.app.ui.components.Ico
import com.bratevel.app.ui.components.LocalizedText
import com.bratevel.app.ui.components.UiEaseOut
import com.bratevel.app.ui.components.tap
import com.bratevel.app.ui.serverLocationLabel
import com.bratevel.app.ui.theme.LocalRumi
import com.bratevel.app.ui.theme.ts
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerPicker(
    countries: List<CountryItem>,
    selectedId: String,
    favorites: Set<String>,
    query: String,
    loading: Boolean,
    refresh: String?,
    onQuery: (String) -> Unit,
    onFavorite: (String) -> Unit,
    onRefresh: () -> Unit,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    onDone: () -> Unit,
) {
    val c = LocalRumi.current
    val loc = UiStrings.language()
    val reduce = LocalReduceMotion.current
    // Rebuilt only when countries, favorites, query or the UI language change. The language is a
    // key because the search text includes localized titles, so a language switch must rebuild the
    // matches.
    val list = remember(countries, favorites, query, loc) { serverPickerRows(countries, favorites, query) { UiStrings.text(it) } }
    val scroll = rememberLazyListState()
    // Holds the key of the row whose star was just tapped. It is keyed on query and countries, so
    // a new search or server list drops any pending animation.
    var movingFavorite by remember(query, countries) { mutableStateOf<String?>(null) }
    // Keep the animated placement only for a short while after a favorite toggle
    LaunchedEffect(movingFavorite, favorites) {
        // The effect restarts when the caller's new favorites set arrives, so the 180 ms window
        // runs from the actual reorder and matches the 180 ms placement tween. Clearing it
        // afterwards makes later reorders snap.
        if (movingFavorite != null) {
            delay(180L)
            movingFavorite = null
        }
    }
    // Runs on first composition and on every query change, so a new filter always starts at the
    // top instead of at a stale offset.
    LaunchedEffect(query) { scroll.scrollToItem(0) }
    // Fades the result line in when a message exists and out when it is null. With reduced motion
    // the duration is 0, so it switches instantly.
    val refreshAlpha by animateFloatAsState(
        targetValue = if (refresh == null) 0f else 1f,
        animationSpec = tween(if (reduce) 0 else 120, easing = UiEaseOut),
        label = "server refresh result",
    )
    // The last message stays on the line until its fade-out ends.
    var lastRefresh by remember { mutableStateOf(refresh) }
    if (refresh != null) lastRefresh = refresh
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The refresh button ignores taps while loading, so a second refresh cannot start, and
            // a spinner replaces its icon.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .tap(enabled = !loading, label = "Обновить серверы", onClick = onRefresh)
                    .semantics {
                        contentDescription = UiStrings.text(if (loading) "Обновляем серверы…" else "Обновить серверы")
                    }
                    .testTag("server-picker-refresh"),
                contentAlignment = Alignment.Center,
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(21.dp),
                        color = c.blue,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Ico(RumiIcons.reload, 21.dp, c.blue)
                }
            }
            LocalizedText(
                "Выбрать сервер",
                Modifier.weight(1f).semantics { heading() },
                color = c.ink,
                textAlign = TextAlign.Center,
                style = ts(18f, 22f, FontWeight.Bold),
            )
            Box(
                Modifier
                    .heightIn(min = 48.dp)
                    .width(48.dp)
                    .tap(onClick = onDone)
                    .testTag("server-picker-done"),
                contentAlignment = Alignment.Center,
            ) {
                LocalizedText(
                    stringResource(R.string.server_picker_done),
                    color = c.blue,
                    style = ts(15f, 20f, FontWeight.SemiBold),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        SearchField(query, "Поиск страны или сервера", onQuery)
        // This line always takes two lines of height even when the text is empty. Showing or
        // hiding a result therefore only changes alpha and never shifts the list below.
        LocalizedText(
            (refresh ?: lastRefresh.takeIf { refreshAlpha > 0f }).orEmpty(),
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .graphicsLayer { alpha = refreshAlpha }
                .semantics { liveRegion = LiveRegionMode.Polite }
                .testTag("server-picker-refresh-result"),
            color = c.muted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            minLines = 2,
            style = ts(13f, 16f),
        )
        // A weight with fill = false lets the list use at most the remaining height but shrink to
        // fit short content. The pull gesture uses the same loading flag and onRefresh as the
        // button.
        PullToRefreshBox(
            isRefreshing = loading,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().testTag("server-picker-list"),
                state = scroll,
            ) {
                // Shown only when filtering leaves no rows. Its key cannot clash with row keys,
                // which always have the form "n:id".
                if (list.isEmpty()) item(key = "empty") {
                    LocalizedText(
                        "Ничего не найдено",
                        Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        color = c.muted,
                        style = ts(14f, 20f),
                    )
                }
                // Row keys stay unique even when an id appears twice, as LazyColumn requires. They
                // also let animateItem follow a row as it moves between sections.
                itemsIndexed(list, key = { _, row -> row.key }) { index, row ->
                    val item = row.server
                    val selected = item.id == selectedId
                    val favorite = favorites.contains(item.id)
                    // Header before the first favorite and before the first non-favorite row
                    val section = (index == 0 && favorite) ||
                        (!favorite && (index == 0 || favorites.contains(list[index - 1].server.id)))
                    // This check relies on favorites being sorted first. For rows [A, B, C, D]
                    // with A and B starred, index 0 gets the favorites header and index 2 gets the
                    // all-servers header, because its predecessor is a favorite. With no
                    // favorites, only index 0 gets a header.
                    if (section) {
                        LocalizedText(
                            if (favorite) "Избранное" else "Все серверы",
                            Modifier
                                .padding(start = 12.dp, top = 14.dp, bottom = 8.dp)
                                .semantics { heading() },
                            color = c.muted,
                            style = ts(13f, 18f, FontWeight.SemiBold),
                        )
                    }
                    // For the mode rows matched here, the subtitle is kept out of the location
                    // label and shown as a separate muted second line. For all other rows, the
                    // subtitle goes into serverLocationLabel together with the title.
                    val modeTitle = item.title.startsWith("Обход белых списков") || item.title == "Автовыбор"
                    val detailSubtitle = if (modeTitle) null else item.subtitle
                    val label = serverLocationLabel(item.title, detailSubtitle ?: "")
                    // Only the row whose star was just toggled slides into its new place. Every
                    // other row snaps, so changes from a refresh or a search never animate.
                    val placementSpec: FiniteAnimationSpec<IntOffset> =
                        if (!reduce && movingFavorite == row.key) tween(180, easing = UiEaseOut) else snap()
                    Row(
                        Modifier
                            .animateItem(fadeInSpec = null, placementSpec = placementSpec, fadeOutSpec = null)
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (selected) c.blueSoft else c.soft),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This inner row is the radio target for selection. The star box beside it
                        // is a separate target, so toggling a favorite never selects the server.
                        Row(
                            Modifier
                                .weight(1f)
                                .heightIn(min = 56.dp)
                                .tap(role = Role.RadioButton, onClick = { onSelect(item.id) })
                                .semantics { this.selected = selected }
                                .testTag("server-choice-" + item.id)
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CountryIconSheet(item.code)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                LocalizedText(
                                    label,
                                    color = c.ink,
                                    style = ts(15f, 20f, if (selected) FontWeight.SemiBold else FontWeight.Medium),
                                )
                                if (modeTitle && item.subtitle.isNotEmpty()) {
                                    LocalizedText(item.subtitle, color = c.muted, style = ts(13f, 16f))
                                }
                            }
                            // The trailing slot shows a check mark on the selected row, otherwise
                            // the ping text if one exists, otherwise nothing.
                            if (selected) Ico(RumiIcons.check, 20.dp, c.blue)
                            else if (item.ping.isNotEmpty()) LocalizedText(item.ping, color = c.muted, style = ts(13f, 16f))
                        }
                        Box(
                            Modifier
                                .size(48.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .toggleable(value = favorite, role = Role.Checkbox) {
                                    // The marker is set before the callback, so when the caller's
                                    // new favorites set recomposes the list, this row already has
                                    // the tween spec. Under reduced motion the marker is never set
                                    // and the row snaps.
                                    if (!reduce) movingFavorite = row.key
                                    onFavorite(item.id)
                                }
                                .semantics {
                                    // The description joins the action with the row's label, so a
                                    // screen reader can tell one star from another.
                                    contentDescription = UiStrings.text(
                                        if (favorite) "Удалить из избранного" else "Добавить в избранное",
                                    ) + ": " + UiStrings.text(label)
                                }
                                .testTag("server-favorite-" + item.id),
                            contentAlignment = Alignment.Center,
                        ) {
                            Ico(
                                if (favorite) RumiIcons.starFilled else RumiIcons.star,
                                23.dp,
                                if (favorite) FavoriteCountryColor else c.muted,
                            )
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                }
            }
        }
    }
}

/**
 * Tint for the filled star on favorited rows.
 */
val FavoriteCountryColor = Color(0xFFF4B400)

/**
 * Filters countries by the query and puts favorites first, giving each result a key that does not
 * depend on the query.
 */
private fun serverPickerRows(
    countries: List<CountryItem>,
    favorites: Set<String>,
    query: String,
    localize: (String) -> String,
): List<ServerPickerRow> {
    // Example: the query "  Ger  Fra " gives the tokens ["ger", "fra"], and a country matches only
    // if both substrings appear in its combined text. A blank query gives no tokens, so every
    // country matches.
    val needle = query.trim().lowercase()
    val tokens = needle.split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Counts repeated ids so every row gets a unique key
    val seen = LinkedHashMap<String, Int>()
    return countries
        .mapNotNull { country ->
            val ordinal = seen.getOrDefault(country.id, 0).also { seen[country.id] = it + 1 }
            // The raw and localized title and subtitle are joined with the code, so either
            // language can be searched. Tokens contain no whitespace, so no token can match across
            // the space between two fields.
            val haystack = listOf(country.title, country.subtitle, country.code, localize(country.title), localize(country.subtitle))
                .joinToString(" ")
                .lowercase()
            val matches = tokens.isEmpty() || tokens.all { haystack.contains(it) }
            if (matches) ServerPickerRow("$ordinal:${country.id}", country) else null
        }
        .sortedBy { if (favorites.contains(it.server.id)) 0 else 1 }
}

/**
 * Applies the same filtering and ordering but drops the row keys. The default localize returns its
 * input, so only the raw text is searched unless a localizer is passed.
 */
fun serverPickerItems(
    countries: List<CountryItem>,
    favorites: Set<String>,
    query: String,
    localize: (String) -> String = { it },
): List<CountryItem> = serverPickerRows(countries, favorites, query, localize).map { it.server }
