/*
 * Keeps a single named cookie per host in SharedPreferences and rebuilds it for later HTTPS
 * requests. saveFromResponse writes the cookie's value and expiry. loadForRequest reads both back
 * and drops the cookie once that expiry has passed.
 */
package com.bratevel.app.data

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * A minimal persistent [CookieJar] for one cookie: the trial cookie
 * (`__Host-rumi_trial_browser`).
 *
 * Persisted into [prefs] under a key derived from the request host, together
 * with its expiry, and offered back only on HTTPS requests while not expired.
 */
class TrialCookieJar(private val prefs: SharedPreferences) : CookieJar {

    private fun key(url: HttpUrl) = "trial_cookie:${url.host}"

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Plain HTTP requests never get the cookie, which matches the secure flag set on the
        // rebuilt cookie.
        if (url.scheme != "https") return emptyList()
        val value = prefs.getString(key(url), null) ?: return emptyList()
        // The expiry sits under the host key with ":exp" appended, so both values are scoped to
        // the same host.
        val expiresAt = prefs.getLong(key(url) + ":exp", 0L)
        // A stored expiry of 0 means no expiry was recorded.
        if (expiresAt in 1 until System.currentTimeMillis()) return emptyList()
        return listOf(
            Cookie.Builder()
                .name("__Host-rumi_trial_browser")
                .value(value)
                .hostOnlyDomain(url.host)
                .path("/")
                .secure()
                .httpOnly()
                .build(),
        )
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // If a response sets the cookie more than once, the last one wins; if it sets none, the
        // stored value is left untouched.
        val trial = cookies.lastOrNull { it.name == "__Host-rumi_trial_browser" } ?: return
        prefs.edit()
            .putString(key(url), trial.value)
            .putLong(key(url) + ":exp", trial.expiresAt)
            .apply()
    }
}
