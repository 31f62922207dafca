/*
 * Holds an immutable, validated copy of exclusion settings: sites are normalized, deduplicated and
 * sorted, and apps are sorted and deduplicated, so equal inputs yield equal lists.
 */
package com.bratevel.app.vpn

import java.util.Collections

class ExclusionsSnapshot(directSites: Collection<String>, excludedApps: Collection<String>, val russianSitesDirect: Boolean = false) {
    val directSites: List<String> = run {
        if (directSites.size > DirectSites.MAX) throw IllegalArgumentException("Можно добавить до 50 сайтов")
        Collections.unmodifiableList(directSites.map { DirectSites.normalize(it) }.toSet().toList().sorted())
    }
    val excludedApps: Set<String> = Collections.unmodifiableSet(excludedApps.toSortedSet())
}
