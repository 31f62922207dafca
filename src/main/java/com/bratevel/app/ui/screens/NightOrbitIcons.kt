/*
 * Lets the user choose the app's launcher icon, and moves devices still on a retired icon over to
 * Night. Each icon is an activity-alias named "<package>.launcher.<Name>". A choice enables one
 * alias and explicitly disables every other known alias, so exactly one icon stays in the
 * launcher. The dialog reads the package manager once to mark the current choice, then updates
 * that mark itself after each successful switch.
 */
package com.bratevel.app.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bratevel.app.R
import com.bratevel.app.ui.theme.LocalRumi

/**
 * These aliases are no longer offered in the picker. They are still disabled on every switch, and
 * finding one enabled triggers the migration.
 */
private val retiredIcons = listOf("Graphite", "Amethyst", "Lavender")
/**
 * Lists every selectable alias name. Together with retiredIcons, it is the full set of aliases
 * that a switch turns off.
 */
private val availableIcons = listOf("Default", "Classic", "Light", "Night", "Violet", "Flat", "NightOriginal")

@Composable
fun NightOrbitIcons(onBack: () -> Unit) {
    val host = LocalContext.current
    val manager = host.packageManager

    // Launcher activity-alias that shows the given icon
    fun component(name: String) =
        ComponentName(host.packageName, "${host.packageName}.launcher.$name")

    // Each entry holds an alias suffix, its displayed label and its preview drawable. The first
    // element must match an alias name.
    val icons = listOf(
        Triple("Default", "Основная", R.drawable.orbit_default_preview),
        Triple("Classic", "Классическая", R.drawable.orbit_classic_preview),
        Triple("Light", "Светлая", R.drawable.orbit_light_preview),
        Triple("Night", "Стекло", R.drawable.orbit_glass_preview),
        Triple("NightOriginal", "Ночная", R.drawable.orbit_night_preview),
        Triple("Violet", "Фиолетовая", R.drawable.orbit_violet_preview),
        Triple("Flat", "Логотип", R.drawable.orbit_flat_preview),
    )
    // Computed only once per composition. The first entry whose alias is explicitly enabled wins.
    // If none is, for example while aliases still have their manifest default state, Night is
    // marked as selected.
    val selected = remember {
        mutableStateOf(
            icons.firstOrNull {
                manager.getComponentEnabledSetting(component(it.first)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            }?.first ?: "Night"
        )
    }
    // Holds the last failure message and is cleared by the next successful switch.
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onBack,
        confirmButton = {
            TextButton(onClick = onBack) {
                Text("Назад")
            }
        },
        title = { Text("Значок приложения") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                icons.forEach { (name, label, drawable) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The chosen alias is enabled before the others are disabled, so the
                            // launcher is never left with no icon. DONT_KILL_APP keeps the running
                            // process alive. An exception from any call is caught and shown as a
                            // message instead of crashing.
                            runCatching {
                                manager.setComponentEnabledSetting(
                                    component(name),
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                    PackageManager.DONT_KILL_APP,
                                )
                                (availableIcons + retiredIcons).filter { it != name }.forEach {
                                    manager.setComponentEnabledSetting(
                                        component(it),
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                        PackageManager.DONT_KILL_APP,
                                    )
                                }
                            }.onSuccess {
                                // The selection moves only after every call succeeds. A failure
                                // partway through leaves the radio mark on the previous icon.
                                selected.value = name
                                error.value = null
                            }.onFailure {
                                error.value = "Не удалось сменить значок"
                            }
                        }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(painter = painterResource(drawable), contentDescription = null, modifier = Modifier.size(52.dp))
                        Text(label, modifier = Modifier.weight(1f).padding(horizontal = 14.dp))
                        // onClick is null because the whole row already handles the tap.
                        RadioButton(selected = selected.value == name, onClick = null)
                    }
                }
                error.value?.let { Text(it) }
            }
        },
        containerColor = LocalRumi.current.surface,
    )
}

/**
 * The context's packageName must own the aliases. If no retired alias is explicitly enabled, this
 * returns without changing anything, so repeated calls are cheap. Otherwise it enables Night and
 * then disables the rest, in the same order as the picker. Unlike the picker, errors are not
 * caught here and reach the caller.
 */
fun migrateRetiredNightOrbitIcon(host: Context) {
    val manager = host.packageManager

    fun component(name: String) =
        ComponentName(host.packageName, "${host.packageName}.launcher.$name")

    val isRetired = retiredIcons.any {
        manager.getComponentEnabledSetting(component(it)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }
    if (!isRetired) return
    manager.setComponentEnabledSetting(
        component("Night"),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP,
    )
    (availableIcons + retiredIcons).filter { it != "Night" }.forEach {
        manager.setComponentEnabledSetting(
            component(it),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
