/*
 * Persists app settings in a private SharedPreferences file and manages per-site direct-routing
 * rules, stored as a JSON object that maps each site to an enabled flag. Every read-modify-write
 * over site rules, excluded apps and the Russian-sites flag runs under one shared lock, so setters
 * and exclusionsSnapshot see consistent state. Site rules pass through readDirectSiteRules, which
 * migrates the older string-set store on first read and rejects anything not already canonical.
 * They are saved by writeDirectSiteRules, which commits synchronously and records a failure
 * message that later reads and snapshots report.
 */
package com.bratevel.app

import android.content.Context
import android.content.SharedPreferences
import com.bratevel.app.data.ConnectionCountry
import com.bratevel.app.data.KeyAccess
import com.bratevel.app.data.PhoneLanguage
import com.bratevel.app.data.rumiJson
import com.bratevel.app.vpn.DirectSites
import com.bratevel.app.vpn.ExclusionsSnapshot
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Некритичные настройки и пользовательские списки обхода.
 */
class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("rumi_prefs", Context.MODE_PRIVATE)
    /**
     * Set by writeDirectSiteRules when a commit fails and cleared by the next successful one;
     * while set, it overrides read error messages, blocks the migration write and makes
     * exclusionsSnapshot throw.
     */
    private var directSiteWriteError: String? = null

    private companion object {
        /** Direct site storage key. Reads fail closed. */
        @Deprecated("Storage key of the direct site rules")
        const val DIRECT_SITE_RULES = "direct_site_rules"

        /**
         * Serializes every read-modify-write over the site and app exclusions.
         */
        val EXCLUSIONS_LOCK = Any()
    }

    fun getLocationId(): String? = prefs.getString("location_id", null)
    fun setLocationId(id: String?) = prefs.edit().putString("location_id", id).apply()

    fun getBypassEnabled(): Boolean = prefs.getBoolean("bypass_on", false)
    fun setBypassEnabled(enabled: Boolean) { prefs.edit().putBoolean("bypass_on", enabled).apply() }

    fun getSessionKeyTag(): String? = prefs.getString("session_key", null)
    fun setSessionKeyTag(tag: String?) = prefs.edit().putString("session_key", tag).apply()

    fun setLastSubscriptionUrl(url: String?) {
        // Uses a synchronous commit, unlike most setters here, so the value is on disk when this
        // returns.
        prefs.edit().putString("sub_url", url).commit()
    }
    fun getLastSubscriptionUrl(): String? = prefs.getString("sub_url", null)

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be decoded as
     * KeyAccess.
     */
    fun getKeyAccess(): KeyAccess? = try {
        prefs.getString("key_access", null)?.let { rumiJson.decodeFromString(KeyAccess.serializer(), it) }
    } catch (_: Exception) {
        null
    }

    fun setKeyAccess(access: KeyAccess?) {
        // Passing null puts a null string, which SharedPreferences treats as removing the key.
        prefs.edit().putString("key_access", access?.let { rumiJson.encodeToString(KeyAccess.serializer(), it) }).apply()
    }

    fun getNotificationsAsked(): Boolean = prefs.getBoolean("notif_asked", false)
    fun setNotificationsAsked(asked: Boolean) {
        prefs.edit().putBoolean("notif_asked", asked).apply()
    }

    /** Default is 30 days. */
    fun getPlanDays(): Int = prefs.getInt("plan_days", 30)
    fun setPlanDays(days: Int) {
        prefs.edit().putInt("plan_days", days).apply()
    }

    /** Favorite location ids. */
    fun getFavoriteCountryIds(): Set<String> = prefs.getStringSet("favorite_country_ids", emptySet())?.toSet() ?: emptySet()
    fun setFavoriteCountryIds(ids: Set<String>) {
        prefs.edit().putStringSet("favorite_country_ids", ids.toSet()).apply()
    }

    /**
     * Reads under the lock and returns a copy rather than the set instance SharedPreferences
     * handed back.
     */
    fun getExcludedApps(): Set<String> = synchronized(EXCLUSIONS_LOCK) {
        prefs.getStringSet("excluded_apps", emptySet())?.toSet() ?: emptySet()
    }
    fun setExcludedApps(apps: Set<String>) {
        synchronized(EXCLUSIONS_LOCK) {
            prefs.edit().putStringSet("excluded_apps", apps.toSet()).apply()
        }
    }

    /** User site rules, each mapped to whether it is enabled. Empty if the store cannot be read. */
    fun getDirectSiteRules(): Map<String, Boolean> = synchronized(EXCLUSIONS_LOCK) {
        // A read failure yields an empty map here; callers that must tell empty from unreadable
        // use getDirectSiteRulesError or exclusionsSnapshot.
        readDirectSiteRules().getOrElse { emptyMap() }
    }

    fun getDirectSites(): Set<String> = getDirectSiteRules().keys.toSet()

    /**
     * Each derived view reads the rules afresh, so an unreadable store gives empty sets, not an
     * error.
     */
    fun getEnabledDirectSites(): Set<String> =
        getDirectSiteRules().filterValues { it }.keys.toSet()

    fun getDisabledDirectSites(): Set<String> =
        getDirectSiteRules().filterValues { !it }.keys.toSet()

    fun getDirectSiteRulesError(): String? = synchronized(EXCLUSIONS_LOCK) {
        // A pending write failure takes priority; otherwise the store is re-read, and null means
        // it read cleanly.
        directSiteWriteError ?: readDirectSiteRules().exceptionOrNull()?.message
    }

    /** Replaces the stored rules with the canonical form of the given set. */
    fun setDirectSiteRules(rules: Map<String, Boolean>) {
        synchronized(EXCLUSIONS_LOCK) {
            // Canonicalizing before writing keeps the stored text in the exact form
            // readDirectSiteRules accepts back.
            writeDirectSiteRules(DirectSites.canonicalRules(rules))
        }
    }

    fun setDirectSiteEnabled(site: String, isEnabled: Boolean) {
        synchronized(EXCLUSIONS_LOCK) {
            val domain = DirectSites.normalize(site)
            // Throws if the store is unreadable, so a toggle never replaces unreadable data with a
            // new map.
            val current = readDirectSiteRules().getOrThrow()
            // Toggling a site that was never added fails with IllegalArgumentException instead of
            // adding it.
            require(current.containsKey(domain)) { "Сначала добавьте сайт в исключения" }
            writeDirectSiteRules(current + (domain to isEnabled))
        }
    }

    fun setDirectSites(sites: Set<String>) {
        synchronized(EXCLUSIONS_LOCK) {
            val canonical = DirectSites.canonicalRules(sites.associateWith { true }).keys
            val current = readDirectSiteRules().getOrThrow()
            // Stored sites keep their flag, new ones start enabled, and sites absent from the
            // argument are dropped: current {a: false, b: true} with sites {a, c} gives {a: false,
            // c: true}.
            writeDirectSiteRules(canonical.associateWith { current[it] ?: true })
        }
    }

    fun getRussianSitesInitialized(): Boolean = synchronized(EXCLUSIONS_LOCK) {
        // Presence of the key, not its value, marks that a choice or suggestion already exists.
        prefs.contains("russian_sites_direct")
    }

    fun getRussianSitesDirect(): Boolean = synchronized(EXCLUSIONS_LOCK) {
        prefs.getBoolean("russian_sites_direct", false)
    }

    /**
     * Задаёт первое значение по коду страны подключения; уже сохранённый выбор не меняется.
     */
    fun suggestRussianSitesCountry(locationId: String?): Boolean = synchronized(EXCLUSIONS_LOCK) {
        // Returns false without writing once any value exists, so an earlier choice always wins.
        if (prefs.contains("russian_sites_direct")) return false

        // An unrecognized location leaves the flag unset, so a later call can still decide.
        val country = ConnectionCountry.normalize(locationId) ?: return false
        // RU turns direct routing on and clears the foreign flag; any other country turns it off
        // and marks the value as a foreign suggestion. check throws IllegalStateException if the
        // commit fails.
        check(
            prefs.edit()
                .putBoolean("russian_sites_direct", country == "RU")
                .putBoolean("russian_sites_foreign_suggestion", country != "RU")
                .commit()
        )
        true
    }

    /**
     * Подсказка нужна, если значение было выбрано по зарубежной стране подключения,
     * РФ-маршруты выключены, а язык устройства не международный.
     */
    fun shouldSuggestRussianSites(deviceCountry: String): Boolean = synchronized(EXCLUSIONS_LOCK) {
        prefs.getBoolean("russian_sites_foreign_suggestion", false) &&
            !getRussianSitesDirect() &&
            !PhoneLanguage.international(deviceCountry)
    }

    fun setRussianSitesDirect(direct: Boolean) {
        synchronized(EXCLUSIONS_LOCK) {
            // An explicit choice clears the foreign-country suggestion flag.
            check(
                prefs.edit()
                    .putBoolean("russian_sites_direct", direct)
                    .putBoolean("russian_sites_foreign_suggestion", false)
                    .commit()
            )
        }
    }

    fun exclusionsSnapshot(): ExclusionsSnapshot = synchronized(EXCLUSIONS_LOCK) {
        // Fail closed: an unreadable site-routing store is never interpreted as an empty
        // exclusion set.
        directSiteWriteError?.let { error(it) }
        val rules = readDirectSiteRules().getOrThrow()
        // A failure reading the app set also throws instead of producing an empty set.
        val apps = try {
            prefs.getStringSet("excluded_apps", emptySet())?.toSet() ?: emptySet()
        } catch (_: Exception) {
            error("Не удалось прочитать исключения приложений")
        }
        // Only enabled sites become direct routes; disabled ones stay stored but are left out of
        // the snapshot.
        ExclusionsSnapshot(
            directSites = rules.filterValues { it }.keys,
            excludedApps = apps,
            russianSitesDirect = getRussianSitesDirect()
        )
    }

    /**
     * Removes only subscription and connection keys; site rules, excluded apps, favorites and
     * consent survive, and apply makes the removal asynchronous.
     */
    fun clearKeyData() = prefs
        .edit()
        .remove("sub_url")
        .remove("location_id")
        .remove("key_access")
        .remove("bypass_on")
        .remove("pending_purchase")
        .remove("session_key")
        .apply()

    private fun readDirectSiteRules(): Result<Map<String, Boolean>> {
        try {
            // With no rules key yet, the legacy string set is used, or DirectSites.DEFAULTS when
            // that is absent too.
            if (!prefs.contains(DIRECT_SITE_RULES)) {
                // Migrates the legacy site set into the rules map, every site enabled.
                val legacyActive = DirectSites.canonicalRules(
                    (prefs.getStringSet("direct_sites", DirectSites.DEFAULTS)?.toSet() ?: emptySet())
                        .associateWith { true }
                )
                // After a failed write the migration write is skipped, but the migrated map is
                // still returned.
                if (directSiteWriteError == null) {
                    writeDirectSiteRules(legacyActive)
                }
                return Result.success(legacyActive)
            }
            // If the key holds a non-string value, getString throws ClassCastException, which is
            // caught below as a read failure.
            val stored = prefs.getString(DIRECT_SITE_RULES, null)
                ?: error("Missing rules")
            // Text longer than 16 * 1024 = 16384 characters is rejected before parsing.
            require(stored.length <= 16 * 1024)
            val rulesObject = Json.parseToJsonElement(stored) as? JsonObject
                ?: error("Invalid rules")
            // Each value must be an unquoted JSON boolean; a quoted "true" or a number fails.
            val parsed = rulesObject.mapValues { (_, element) ->
                (element as? JsonPrimitive)?.takeIf { !it.isString }
                    ?.booleanOrNull
                    ?: error("Invalid state")
            }
            val canonical = DirectSites.canonicalRules(parsed)
            // Only an already canonical store is accepted: if canonicalizing renames or merges a
            // key, or re-encoding differs from the stored text in any character, the read fails.
            require(canonical.keys == parsed.keys && stored == encodeDirectSiteRules(canonical))
            return Result.success(canonical)
        } catch (_: Exception) {
            // Every failure becomes one IllegalStateException, preferring a pending write error's
            // message.
            return Result.failure(
                IllegalStateException(directSiteWriteError ?: "Не удалось прочитать исключения сайтов")
            )
        }
    }

    private fun writeDirectSiteRules(rules: Map<String, Boolean>) {
        val encoded = encodeDirectSiteRules(rules)
        // Writing the rules and removing the legacy set in one commit keeps the two stores from
        // both being present.
        val written = try {
            prefs.edit()
                .putString(DIRECT_SITE_RULES, encoded)
                .remove("direct_sites")
                .commit()
        } catch (_: Exception) {
            false
        }
        // The error is recorded before check throws, so later reads and snapshots still see it.
        directSiteWriteError =
            if (written) null else "Не удалось сохранить исключения сайтов"
        check(written) { directSiteWriteError ?: "" }
    }

    /**
     * Encodes in the map's iteration order, which the exact-text comparison in readDirectSiteRules
     * depends on.
     */
    private fun encodeDirectSiteRules(rules: Map<String, Boolean>): String =
        JsonObject(rules.mapValues { (_, enabled) -> JsonPrimitive(enabled) }).toString()

    fun getDataConsent(): Int = prefs.getInt("data_consent_v", 0)
    fun getDataConsentAt(): Long = prefs.getLong("data_consent_at", 0)
    /**
     * A version of zero or below stores timestamp 0, the same as the getter's default.
     */
    fun setDataConsent(version: Int) = prefs.edit()
        .putInt("data_consent_v", version)
        .putLong("data_consent_at", if (version > 0) System.currentTimeMillis() else 0L)
        .apply()
}
