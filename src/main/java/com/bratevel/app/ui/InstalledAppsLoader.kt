/*
 * Queries launcher activities and maps each one to an AppItem, skipping this app's own package and
 * entries without activity info. It keeps the first item per package, then sorts with LabelOrder.
 */
package com.bratevel.app.ui

import android.content.Intent

/** Приложения с ярлыком в лаунчере, без самого приложения, без повторов, по имени. */
internal class InstalledAppsLoader(private val viewModel: AppViewModel) {
    suspend operator fun invoke(): List<AppItem> {
        val pm = viewModel.ctx.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolved = pm.queryIntentActivities(intent, 0)
        return resolved.mapNotNull { info ->
            val pkg = info.activityInfo?.packageName ?: return@mapNotNull null
            if (pkg == viewModel.ctx.packageName) return@mapNotNull null
            // Falls back to the package name when no label loads.
            val label = info.loadLabel(pm)?.toString() ?: pkg
            AppItem(pkg, label)
        }.distinctBy { item -> item.pkg }.sortedWith(LabelOrder())
    }
}
