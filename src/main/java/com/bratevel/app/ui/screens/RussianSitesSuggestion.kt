/*
 * Shows a dialog that offers one choice and reports the answer through a single callback. The
 * confirm button passes true, while the leave-off button and any outside dismissal both pass
 * false. Each button, label and text block is its own private composable. All of them are styled
 * from theme colors read once from LocalRumi.
 */
package com.bratevel.app.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bratevel.app.R
import com.bratevel.app.ui.theme.LocalRumi
import com.bratevel.app.ui.theme.RumiColors
import com.bratevel.app.ui.theme.ts

@Composable
fun RussianSitesSuggestion(onChange: (Boolean) -> Unit) {
    // The colors are read once here and passed down, so the helpers never read the composition
    // local themselves.
    val colors = LocalRumi.current
    AlertDialog(
        title = { DirectTitle(colors) },
        text = { BodyText(colors) },
        confirmButton = { EnableOption(onChange, colors) },
        dismissButton = { LeaveOffOption(onChange, colors) },
        onDismissRequest = { onDisableClick(onChange) },
        containerColor = colors.surface,
    )
}

/**
 * This is wired to onDismissRequest, so tapping outside or pressing back counts as declining, the
 * same result as the leave-off button.
 */
internal fun onDisableClick(onChange: (Boolean) -> Unit) {
    onChange(false)
}

@Composable
internal fun EnableOption(onChange: (Boolean) -> Unit, colors: RumiColors) {
    TextButton(
        onClick = { onEnableClick(onChange) },
    ) { EnableLabel(colors) }
}

internal fun onEnableClick(onChange: (Boolean) -> Unit) {
    onChange(true)
}

@Composable
private fun EnableLabel(colors: RumiColors) {
    Text(stringResource(R.string.russian_sites_suggestion_enable), color = colors.blue)
}

@Composable
internal fun LeaveOffOption(onChange: (Boolean) -> Unit, colors: RumiColors) {
    TextButton(
        onClick = { onLeaveOffClick(onChange) },
    ) { LeaveOffLabel(colors) }
}

internal fun onLeaveOffClick(onChange: (Boolean) -> Unit) {
    onChange(false)
}

@Composable
private fun LeaveOffLabel(colors: RumiColors) {
    Text(stringResource(R.string.russian_sites_suggestion_leave_off), color = colors.muted)
}

@Composable
private fun DirectTitle(colors: RumiColors) {
    Text(stringResource(R.string.russian_sites_direct), color = colors.ink, style = ts(22f, 28f))
}

@Composable
private fun BodyText(colors: RumiColors) {
    Text(stringResource(R.string.russian_sites_suggestion_body), color = colors.muted, style = ts(15f, 21f))
}
