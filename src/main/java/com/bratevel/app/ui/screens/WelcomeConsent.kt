/*
 * Shows a full-screen welcome and data-consent screen that the user must tick before continuing.
 * Local `remember` state tracks whether the extra paragraphs are expanded and whether the consent
 * box is checked. The layout splits the screen height into two parts. The upper part is a
 * weighted, scrollable column of explanatory text and links. The lower part is a height-capped
 * panel with the checkbox row and the accept and dismiss actions. Navigation is left to the caller
 * through the callbacks.
 */
package com.bratevel.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bratevel.app.R
import com.bratevel.app.data.Consent
import com.bratevel.app.ui.components.Action
import com.bratevel.app.ui.components.LocalizedText
import com.bratevel.app.ui.components.TextAction
import com.bratevel.app.ui.theme.LocalRumi
import com.bratevel.app.ui.theme.ts

/**
 * `topPadding` and `bottomPadding` inset the whole screen, for example to clear system bars.
 * `onAccepted` receives the current checkbox value. `onTerms` and `onPrivacy` open the linked
 * documents, and `onDismiss` leaves without accepting.
 */
@Composable
fun WelcomeConsent(
    topPadding: Dp,
    bottomPadding: Dp,
    onAccepted: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit
) {
    val colors = LocalRumi.current
    // Both flags use plain `remember` rather than `rememberSaveable`. They reset to false when
    // this composable leaves composition or its activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    var checked by remember { mutableStateOf(false) }
    // `BoxWithConstraints` exposes `maxHeight`, which drives both the image size and the bottom
    // panel cap. The padding modifier is applied to the box itself, so `maxHeight` already
    // excludes `topPadding` and `bottomPadding`.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .background(colors.surface, RectangleShape)
            .padding(top = topPadding, bottom = bottomPadding)
            .testTag("welcome-consent")
    ) {
        // The illustration takes at most 23% of the available height, capped at 180dp
        val imageHeight = minOf(180.dp, maxHeight * 0.23f)
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
            // `weight(1f)` gives this column whatever height the bottom panel leaves over. Long or
            // expanded text scrolls here without pushing the accept button off screen.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(12.dp))
                Image(
                    painter = painterResource(R.drawable.rumi_astronaut),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(imageHeight),
                    contentScale = ContentScale.Fit
                )
                Spacer(modifier = Modifier.height(12.dp))
                LocalizedText(
                    "Привет, это RUMI",
                    modifier = Modifier.semantics { heading() },
                    color = colors.ink,
                    textAlign = TextAlign.Center,
                    style = ts(28f, 34f, FontWeight.Bold)
                )
                Spacer(modifier = Modifier.height(18.dp))
                LocalizedText("Для проверки подписки RUMI хранит ссылку подписки, данные устройства, IP-адрес и время запросов.", modifier = Modifier.fillMaxWidth(), color = colors.muted, style = ts(13f, 18f))
                Spacer(modifier = Modifier.height(8.dp))
                LocalizedText("VPN-серверы записывают IP-адреса, домены, порты, время подключений и идентификатор подписки. На части серверов журналы не удаляются автоматически.", modifier = Modifier.fillMaxWidth(), color = colors.muted, style = ts(13f, 18f))
                Spacer(modifier = Modifier.height(8.dp))
                LocalizedText("Российские сайты и IP идут напрямую при включённой настройке. Исключения, локальная сеть и BitTorrent сохраняют свои маршруты. DNS: Яндекс напрямую, резерв — Cloudflare/Google через VPN. Проверка — Cloudflare.", modifier = Modifier.fillMaxWidth(), color = colors.muted, style = ts(13f, 18f))
                // The label and the `expanded` flag change together. One tap both reveals the
                // extra paragraphs and turns the link into a collapse action.
                TextAction(if (expanded) "Свернуть подробности" else "Подробнее об обработке данных", { expanded = !expanded })
                if (expanded) {
                    // Each paragraph from `Consent.PARAGRAPHS` gets 12dp of bottom padding. They
                    // are composed only while `expanded` is true.
                    for (paragraph in Consent.PARAGRAPHS) {
                        LocalizedText(paragraph, modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), color = colors.muted, style = ts(13f, 18f))
                    }
                }
                TextAction("Условия сервиса", onTerms)
                TextAction("Политика конфиденциальности", onPrivacy)
            }
            // The action panel is capped at 45% of the available height and scrolls inside that
            // cap. For example, with `maxHeight` of 700dp it can grow to at most 315dp. Large font
            // scaling then scrolls the panel instead of squeezing the text column to nothing.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = this@BoxWithConstraints.maxHeight * 0.45f)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 10.dp, bottom = 12.dp)
            ) {
                // `toggleable` on the whole row makes the label as well as the box a tap target.
                // `Role.Checkbox` reports it to accessibility services as one checkbox.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .toggleable(value = checked, role = Role.Checkbox, onValueChange = { checked = it })
                        .padding(bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // `onCheckedChange` is null, so the `Checkbox` handles no clicks of its own.
                    // Taps fall through to the row's `toggleable`, which avoids double toggling
                    // and duplicate semantics.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(checkedColor = colors.blue, uncheckedColor = colors.muted)
                    )
                    LocalizedText("Я принимаю условия сервиса и согласен с обработкой данных, описанной выше и в политике конфиденциальности", modifier = Modifier.weight(1f), color = colors.ink, style = ts(13f, 18f))
                }
                // The button is enabled only while `checked` is true. The lambda reads `checked`
                // when it is clicked, so it passes the state at that moment.
                Action("Принять и продолжить", { onAccepted(checked) }, enabled = checked, cornerRadius = 24.dp)
                // Dismissing never touches `checked` and does not call `onAccepted`.
                TextAction("Не сейчас", onDismiss)
            }
        }
    }
}
