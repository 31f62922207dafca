/*
 * Orders AppItem values by lowercased label, so labels that differ only in case compare equal.
 */
package com.bratevel.app.ui

import java.util.Comparator

/** Сравнивает приложения по имени без учёта регистра. */
internal class LabelOrder : Comparator<AppItem> {
    override fun compare(o1: AppItem, o2: AppItem): Int = o1.label.lowercase().compareTo(o2.label.lowercase())
}
