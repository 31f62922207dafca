/*
 * Reads the device's primary system language code and sorts language tags into Russian and
 * international; the two functions share no state.
 */
package com.bratevel.app.data

import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

// Shared phone-language reader + international-locale test.
//
// International = anything but Russian.
object PhoneLanguage {
    fun current(context: Context): String {
        // First system locale; falls back to the JVM default when none is available.
        var locales: LocaleList? = null
        // From API 33, LocaleManager.systemLocales gives the system setting rather than any
        // per-app locale; older releases read the system Resources configuration.
        if (Build.VERSION.SDK_INT >= 33) {
            val manager = context.getSystemService(Context.LOCALE_SERVICE)
            if (manager != null) {
                locales = (manager as LocaleManager).systemLocales
            }
        } else {
            val tags = Resources.getSystem().configuration.locales.toLanguageTags()
            if (!tags.isNullOrEmpty()) {
                // The comma-separated tag string is rebuilt into a LocaleList, keeping the user's
                // order.
                locales = LocaleList(*tags.split(",").map { Locale.forLanguageTag(it) }.toTypedArray())
            }
        }
        // Only the language subtag is returned, so "ru-RU" yields "ru".
        return locales?.get(0)?.language ?: Locale.getDefault().language
    }

    /**
     * "ru_RU" becomes "ru-RU" with language "ru", so false; blank or malformed input yields an
     * empty language and counts as international.
     */
    fun international(lang: String): Boolean = Locale.forLanguageTag(lang.trim().replace('_', '-')).language != "ru"
}
