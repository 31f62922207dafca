/*
 * The four pages Root shows under its header besides the home page: entering a subscription link
 * by hand, reading it from a QR code, the settings and the help page. Each page is one scrolling
 * column that draws the state it is given and sends every action to the view model; the only local
 * state is the help page's message to support and whether its review dialog is open. A link typed,
 * pasted or scanned goes the same way, through the model's import, and the import's progress and
 * error come back through importState and importError. Settings rows open their sheets through
 * model.open, the Russian-sites row switches the setting in place, and the account-deletion row
 * opens its page on the website.
 */
package com.bratevel.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bratevel.app.R
import com.bratevel.app.data.Access
import com.bratevel.app.data.isExpired
import com.bratevel.app.ui.AppViewModel
import com.bratevel.app.ui.Fmt
import com.bratevel.app.ui.ImportState
import com.bratevel.app.ui.Page
import com.bratevel.app.ui.QrCameraView
import com.bratevel.app.ui.QrState
import com.bratevel.app.ui.RumiIcons
import com.bratevel.app.ui.Sheet
import com.bratevel.app.ui.UiState
import com.bratevel.app.ui.UiStrings
import com.bratevel.app.ui.components.Action
import com.bratevel.app.ui.components.Ico
import com.bratevel.app.ui.components.ListRow
import com.bratevel.app.ui.components.LocalizedText
import com.bratevel.app.ui.components.PageIcon
import com.bratevel.app.ui.components.RumiSwitch
import com.bratevel.app.ui.components.TextAction
import com.bratevel.app.ui.components.tap
import com.bratevel.app.ui.theme.LocalRumi
import com.bratevel.app.ui.theme.ts

/**
 * With the keyboard up (imeVisible) the head shrinks to its title, so the field and its button
 * stay in view. While a link is being checked the field is locked and the import can be cancelled;
 * a failed check that may pass later offers to check the same link again.
 */
@Composable
fun ManualPage(state: UiState, model: AppViewModel, imeVisible: Boolean) {
    val colors = LocalRumi.current
    val checking = state.importState as? ImportState.Checking
    val setManual = remember(model) { ManualPageSetManual(model) }
    PageBody {
        PageHead(RumiIcons.link2, "Ввести ссылку вручную", "Скопируйте ссылку подписки в Telegram-боте или личном кабинете RUMI и вставьте её сюда.", imeVisible)
        OutlinedTextField(
            value = state.manual,
            onValueChange = setManual,
            modifier = Modifier.fillMaxWidth().testTag("manual-link"),
            enabled = checking == null,
            placeholder = { LocalizedText("https://…", color = colors.muted, style = ts(15f, 21f), localize = false) },
            textStyle = ts(15f, 21f).copy(color = colors.ink),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { model.importManual() }),
            shape = RoundedCornerShape(16.dp),
            colors = pageFieldColors(),
        )
        state.importError?.let { PageNote(it, error = true) }
        if (checking != null) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.surface).padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(20.dp), color = colors.blue, strokeWidth = 2.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    LocalizedText("Проверяем подписку…", color = colors.ink, style = ts(15f, 21f))
                    LocalizedText(checking.preview, color = colors.muted, style = ts(13f, 16f), localize = false)
                }
            }
            TextAction("Отменить", { model.cancelImport() })
        } else {
            Action("Добавить подписку", { model.importManual() }, leadingIcon = RumiIcons.check)
            if (state.importRetry) TextAction("Попробовать снова", { model.candidate?.let(model::retryImport) }, leadingIcon = RumiIcons.reload)
            TextAction("Вставить из буфера обмена", { pasteManualLink(model) })
            TextAction("Сканировать QR-код", { model.navigate(Page.QR) }, leadingIcon = RumiIcons.camera)
        }
    }
}

/** Puts the clipboard's text into the field; an empty clipboard only says so. */
private fun pasteManualLink(model: AppViewModel) {
    val clip = model.ctx.getSystemService(ClipboardManager::class.java)?.primaryClip
    val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(model.ctx)?.toString()?.trim()
    if (text.isNullOrEmpty()) model.say("В буфере обмена нет ссылки") else model.setManual(text)
}

/**
 * Follows state.qr: PERMISSION asks for the camera (the answer comes back through
 * model.onCameraResult), SCANNING shows the camera, DENIED points to the app's Android settings and
 * INVALID shows why the code was refused. Entering a link by hand is offered in every state.
 */
@Composable
fun QrPage(state: UiState, model: AppViewModel) {
    PageBody {
        PageHead(RumiIcons.camera, "Сканировать QR-код", "Наведите камеру на QR-код подписки из Telegram-бота или личного кабинета RUMI.")
        when (state.qr) {
            QrState.PERMISSION -> {
                PageNote("RUMI нужна камера, чтобы прочитать QR-код. Снимки не сохраняются и никуда не отправляются.")
                Action("Разрешить доступ к камере", { model.requestCamera() }, leadingIcon = RumiIcons.camera)
                TextAction("Не сейчас", { model.navigate(Page.HOME) })
            }
            QrState.SCANNING -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.Black)
                        .testTag("qr-camera"),
                ) {
                    QrCameraView(Modifier.fillMaxSize()) { model.onQrResult(it) }
                    ScanLine()
                }
                PageNote("Держите телефон ровно: код прочитается сам.")
            }
            QrState.DENIED -> {
                PageNote("Доступ к камере запрещён. Разрешите его в настройках Android или введите ссылку вручную.", error = true)
                Action("Открыть настройки", { model.openAppSettings() }, leadingIcon = RumiIcons.gear)
            }
            QrState.INVALID -> {
                PageNote(state.importError ?: "Не удалось прочитать QR-код", error = true)
                Action("Сканировать снова", { model.navigate(Page.QR) }, leadingIcon = RumiIcons.reload)
            }
        }
        TextAction("Ввести ссылку вручную", { model.navigate(Page.MANUAL) }, leadingIcon = RumiIcons.link2)
    }
}

/** A line that sweeps down the camera square; it rests in the middle with reduced motion. */
@Composable
private fun ScanLine() {
    val colors = LocalRumi.current
    val reduce = LocalReduceMotion.current
    val sweep by rememberInfiniteTransition(label = "scan").animateFloat(
        initialValue = 0.1f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Reverse),
        label = "scanLine",
    )
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .offset(y = maxHeight * (if (reduce) 0.5f else sweep))
                .padding(horizontal = 24.dp)
                .fillMaxWidth()
                .height(2.dp)
                .background(colors.cyan.copy(alpha = 0.8f)),
        )
    }
}

/**
 * Rows depend on what the app holds: a key brings its refresh and key rows, a signed-in account
 * its devices, and without a key the first row offers the ways to add one. Plans show only where
 * the sales channel allows them, and the bypass row only where that mode is offered.
 */
@Composable
fun SettingsPage(state: UiState, model: AppViewModel) {
    val colors = LocalRumi.current
    val hasKey = state.keyPreview.isNotBlank()
    val toggleRussianSites = remember(model) { SettingsPageToggleRussianSites(model) }
    PageBody {
        PageHead(RumiIcons.gear, "Настройки", "Подписка, маршруты и данные RUMI")
        PageSection("Подписка") {
            // A key whose access is not known yet reads as "срок уточняется".
            val status = when {
                state.access == Access.NONE && !hasKey -> "Подписки пока нет"
                state.access.isExpired() -> "Срок истёк"
                else -> Fmt.left(state.daysLeft).replaceFirstChar { it.titlecase() }
            }
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                LocalizedText(status, color = colors.ink, style = ts(17f, 22f, FontWeight.SemiBold))
                if (state.accountDisplayName != null) LocalizedText(state.accountDisplayName, color = colors.muted, style = ts(13f, 16f), localize = false)
            }
            if (hasKey) {
                val checking = state.importState is ImportState.Checking
                ListRow(RumiIcons.reload, "Обновить подписку", if (checking) "Проверяем подписку…" else null, { model.graph.subscriptionUrl?.let(model::refreshSubscription) })
                ListRow(RumiIcons.link2, "Ключ подписки", state.keyPreview, { model.open(Sheet.KEY) })
            } else {
                ListRow(RumiIcons.plus, "Добавить подписку", "Вход, ссылка или QR-код", { model.open(Sheet.WAYS) })
            }
            if (state.accountSignedIn) ListRow(RumiIcons.mobile, "Устройства", "Где подключён RUMI", { model.open(Sheet.DEVICES) })
            if (state.canShowPurchasePlans) {
                ListRow(RumiIcons.star, if (hasKey) "Продлить подписку" else "Приобрести подписку", "Тарифы и оплата", { model.open(Sheet.PLANS) })
            }
            ListRow(RumiIcons.share, "Пригласить друга", "Поделитесь ссылкой на RUMI", { model.open(Sheet.REFERRAL) })
        }
        PageSection("Маршруты") {
            ListRow(
                RumiIcons.Globe,
                stringResource(R.string.russian_sites_direct),
                "Российские сайты и IP-адреса открываются без VPN",
                toggleRussianSites,
                role = Role.Switch,
                trailing = { RumiSwitch(state.russianSitesDirect) },
            )
            ListRow(RumiIcons.plus, "Сайты без VPN", "Выбранные сайты открываются напрямую", { model.open(Sheet.SITES) })
            ListRow(RumiIcons.dashboard, "Приложения без VPN", "Выбранные приложения работают напрямую", { model.open(Sheet.APPS) })
            if (state.showBypassEntry) {
                ListRow(RumiIcons.shuffle, "Обход белых списков", "Для сетей, где открыты только разрешённые сайты", { model.open(Sheet.BYPASS) })
            }
            ListRow(RumiIcons.lightningBolt, state.systemTopic, "Включается в настройках Android", { model.open(Sheet.ANDROID) })
        }
        PageSection("Данные") {
            ListRow(RumiIcons.lockClosed, "Приватность", "Согласие на обработку данных и документы", { model.open(Sheet.PRIVACY) })
            if (hasKey || state.accountSignedIn) {
                ListRow(RumiIcons.exit, "Выйти и удалить ключ", "VPN отключится, ключ и вход сотрутся с телефона", { model.open(Sheet.REMOVE) })
            }
            if (state.accountSignedIn && model.links.accountDeletionWebsite.isNotEmpty()) {
                ListRow(
                    RumiIcons.cross2,
                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442 RUMI",
                    "Откроется страница на сайте RUMI",
                    { model.openUrl(model.links.accountDeletionWebsite) },
                )
            }
        }
        if (state.versionName.isNotEmpty()) {
            LocalizedText("RUMI ${state.versionName}", Modifier.fillMaxWidth().padding(top = 4.dp), color = colors.muted, style = ts(12f, 16f), localize = false)
        }
    }
}

/** Questions and answers of the help page; state.faq holds the index of the open answer. */
private val FAQ = listOf(
    "Как подключить VPN?" to
        "Добавьте подписку: войдите в аккаунт, вставьте ссылку из Telegram-бота или отсканируйте QR-код. Затем включите VPN на главном экране и разрешите RUMI создать VPN-соединение.",
    "Где взять ссылку подписки?" to
        "Ссылку выдают Telegram-бот RUMI и личный кабинет на сайте. Скопируйте её и вставьте в приложении или покажите её QR-код камере телефона.",
    "Почему российские сайты открываются без VPN?" to
        "Так работает настройка «Российские сайты напрямую»: российские сайты и IP-адреса идут мимо VPN. Выключить её можно в Настройках.",
    "Как сделать, чтобы сайт или приложение работали без VPN?" to
        "В Настройках откройте «Сайты без VPN» или «Приложения без VPN» и добавьте их. Остальной трафик по-прежнему идёт через VPN.",
    "Что делать, если VPN не подключается?" to
        "Проверьте интернет, обновите подписку в Настройках и выберите другую страну. Если не помогло, напишите в поддержку и опишите, что случилось.",
    "Как подключить ещё одно устройство?" to
        "Откройте «Устройства» в Настройках: там видно, сколько мест занято, и можно отправить ссылку подписки на другое устройство.",
)

/**
 * The message to support is the user's text plus the app and Android versions and the last
 * connection detail; it is shown for review before Telegram opens, and copied so it can be pasted
 * there. A signed-in user can also send it as a ticket.
 */
@Composable
fun HelpPage(state: UiState, model: AppViewModel) {
    val colors = LocalRumi.current
    var problem by rememberSaveable { mutableStateOf("") }
    var review by remember { mutableStateOf(false) }
    val message = supportMessage(problem, state)
    PageBody {
        PageHead(RumiIcons.questionMarkCircled, "Поддержка", "Ответы на частые вопросы и связь с поддержкой RUMI")
        PageSection("Частые вопросы") {
            FAQ.forEachIndexed { index, (question, answer) ->
                FaqItem(question, answer, state.faq == index) { model.toggleFaq(index) }
            }
        }
        PageSection(stringResource(R.string.support_preview_title)) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = problem,
                    onValueChange = { problem = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp).testTag("support-problem"),
                    placeholder = { LocalizedText(stringResource(R.string.support_preview_problem), color = colors.muted, style = ts(15f, 21f)) },
                    textStyle = ts(15f, 21f).copy(color = colors.ink),
                    shape = RoundedCornerShape(16.dp),
                    colors = pageFieldColors(),
                )
                Action(stringResource(R.string.support_preview_open), { if (problem.isBlank()) model.openSupport() else review = true }, leadingIcon = RumiIcons.share)
                TextAction("Скопировать текст", {
                    copySupportText(model, message)
                    model.say("Текст скопирован")
                }, enabled = problem.isNotBlank())
                if (state.accountSignedIn) {
                    TextAction("Отправить в поддержку RUMI", {
                        model.sendTicket(problem.trim().lineSequence().first().take(80), message)
                    }, enabled = problem.isNotBlank())
                }
            }
        }
    }
    if (review) {
        AlertDialog(
            onDismissRequest = { review = false },
            title = { LocalizedText(stringResource(R.string.support_preview_title), color = colors.ink, style = ts(22f, 28f)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LocalizedText(stringResource(R.string.support_preview_review), color = colors.muted, style = ts(15f, 21f))
                    LocalizedText(message, color = colors.ink, style = ts(14f, 20f), localize = false)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    copySupportText(model, message)
                    model.openSupport()
                    review = false
                }) { LocalizedText("Открыть Telegram", color = colors.blue) }
            },
            dismissButton = { TextButton(onClick = { review = false }) { LocalizedText("Отмена", color = colors.muted) } },
            containerColor = colors.surface,
        )
    }
}

private fun supportMessage(problem: String, state: UiState): String = buildString {
    append(problem.trim())
    append("\n\nRUMI ").append(state.versionName).append(", Android ").append(Build.VERSION.RELEASE)
    state.vpnDetail?.let { append('\n').append(it) }
}

private fun copySupportText(model: AppViewModel, text: String) {
    model.ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("RUMI", text))
}

/** A question row; its answer shows under it while open, and the chevron turns down. */
@Composable
private fun FaqItem(question: String, answer: String, open: Boolean, onToggle: () -> Unit) {
    val colors = LocalRumi.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .tap(onClick = onToggle)
            .semantics { stateDescription = UiStrings.text(if (open) "Ответ открыт" else "Ответ скрыт") }
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            LocalizedText(question, Modifier.weight(1f), color = colors.ink, style = ts(15f, 21f, FontWeight.Medium))
            Ico(RumiIcons.ChevronRight, 17.dp, colors.muted, Modifier.rotate(if (open) 90f else 0f))
        }
        if (open) LocalizedText(answer, color = colors.muted, style = ts(14f, 20f))
    }
}

/** The page's scrolling column, inset from the screen edges. */
@Composable
private fun PageBody(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** Icon, title and a line of explanation; compact keeps the title alone. */
@Composable
private fun PageHead(icon: ImageVector, title: String, subtitle: String, compact: Boolean = false) {
    val colors = LocalRumi.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!compact) PageIcon(icon)
        LocalizedText(title, Modifier.semantics { heading() }, color = colors.ink, style = ts(26f, 32f, FontWeight.Bold))
        if (!compact) LocalizedText(subtitle, color = colors.muted, style = ts(15f, 21f))
    }
}

/** A titled group of rows on the surface colour. */
@Composable
private fun PageSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalRumi.current
    LocalizedText(
        title,
        Modifier.padding(start = 12.dp, top = 8.dp).semantics { heading() },
        color = colors.muted,
        style = ts(13f, 18f, FontWeight.SemiBold),
    )
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(colors.surface).padding(4.dp),
        content = content,
    )
}

/** A line of text; errors take the error colour, and screen readers announce changes. */
@Composable
private fun PageNote(text: String, error: Boolean = false) {
    val colors = LocalRumi.current
    LocalizedText(
        text,
        Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        color = if (error) colors.errorText else colors.muted,
        style = ts(14f, 20f),
    )
}

@Composable
private fun pageFieldColors() = LocalRumi.current.let { colors ->
    OutlinedTextFieldDefaults.colors(
        focusedBorderColor = colors.blue,
        unfocusedBorderColor = colors.line,
        cursorColor = colors.blue,
        focusedContainerColor = colors.surface,
        unfocusedContainerColor = colors.surface,
        disabledContainerColor = colors.soft,
    )
}
