/*
 * Builds a new rule list from the passed rules by finding the first rule of the tun inbound that
 * is regional or catch-all and splicing a domain rule and a geoip rule in at that point. Regional
 * detection and the extra domain matchers come from the rules under routing in config, while
 * positions come from the rules parameter, starting at directInsertAt. The destination is taken
 * from the direct tag, then from the proxy catch-all, then from the first outbound, and an
 * exception is thrown when none of these applies. Private JsonObject extensions read strings and
 * lists and classify rules.
 */
package com.bratevel.app.vpn

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Inserts rules for Russian domains (.ru/.su and regional geosite matchers) and geoip:ru ahead of
 * the first regional or catch-all rule of the given inbound. They lead to the direct tag when one
 * is given, else to the destination of the existing proxy catch-all. Direct rules of that inbound
 * found after that point are copied, in order, ahead of the inserted rules.
 */
internal object RegionalRouting {
    const val DIRECT_TAG = "rumi-russian-direct"

    /// Built-in regional domain matchers; they come first in the inserted domain rule.
    private val domainMatchers = listOf(
        "geosite:category-ru", "geosite:category-gov-ru",
        "domain:ru", "domain:su", "domain:xn--p1ai",
    )
    /**
     * Keys that name a rule's destination. outboundTag is listed first, so it wins when a
     * catch-all carries both keys.
     */
    private val targetKeys = setOf("outboundTag", "balancerTag")

    /// Throws UnsafeConfiguration when no destination for the inserted rules can be determined.
    fun apply(
        config: JsonObject,
        outbounds: JsonArray,
        rules: List<JsonElement>,
        directInsertAt: Int,
        tunTag: String,
        directTag: String?,
    ): List<JsonElement> {
        // Regional rules are looked up in the config's own routing rules, not in the rules
        // parameter. A missing routing object or rules array gives an empty list.
        val routing = config["routing"] as? JsonObject
        val originalRules = (routing?.get("rules") as? JsonArray) ?: JsonArray(emptyList())
        val parsedRules = originalRules.mapNotNull { it as? JsonObject }
        val regionalRules = parsedRules.filter { it.regional() }
        val regionalDomains = regionalRules.flatMap { it.strings("domain") }
        // Built-in matchers first, then the matchers of existing regional rules; only known
        // matchers are kept and duplicates are collapsed.
        val domains = (domainMatchers + regionalDomains).filter(ConfigBuilder::isKnownMatcher).distinct()

        // A rule counts as regional when it is regional itself or shares its domain or ip list
        // with an existing regional rule.
        fun isRegional(rule: JsonObject): Boolean =
            rule.regional() || regionalRules.any { regionalRule ->
                listOf("domain", "ip").any { key -> rule[key] != null && rule[key] == regionalRule[key] }
            }

        // Builds one field rule bound to the tun inbound. The target pair supplies the key and
        // tag, so ("outboundTag", "direct") yields "outboundTag": "direct".
        fun route(
            tunTag: String,
            target: Pair<String, String>,
            matcherKind: String,
            matchers: List<String>,
        ) = buildJsonObject {
            put("type", "field")
            put("inboundTag", JsonArray(listOf(JsonPrimitive(tunTag))))
            put(matcherKind, JsonArray(matchers.map { JsonPrimitive(it) }))
            put(target.first, target.second)
        }

        // Only outbounds with these protocols count as proxy destinations. An outbound with any
        // other protocol, or with no tag, is left out.
        val protocols = setOf("vless", "vmess", "trojan", "shadowsocks", "hysteria", "wireguard", "loopback")
        val protocolTags = outbounds.mapNotNull { it as? JsonObject }
            .filter { it.text("protocol")?.let(protocols::contains) == true }
            .mapNotNull { it.text("tag") }
            .toSet()
        // Tags under routing.balancers. A catch-all that points to one of them counts as a proxy
        // catch-all.
        val balancerTags = routing?.get("balancers")?.let { it as? JsonArray }
            ?.mapNotNull { (it as? JsonObject)?.text("tag") }
            ?.toSet().orEmpty()

        // First catch-all rule of this inbound after the leading block that points to a proxy
        // outbound or a balancer.
        val tail = rules.drop(directInsertAt)
            .mapNotNull { it as? JsonObject }
        // The user check passes for rules without inboundTag, so a catch-all that applies to every
        // inbound also qualifies.
        val residualCatchAll = tail.firstOrNull {
            it.appliesTo(tunTag) && it.catchAll() && (
                it.text("outboundTag") in protocolTags ||
                    it.text("balancerTag") in balancerTags
                )
        }
        // Without a direct tag or a proxy catch-all, the first outbound is used only if it is a
        // proxy outbound. Otherwise the user is told to choose another server.
        val target = when {
            directTag != null -> "outboundTag" to directTag
            // At least one key holds a tag here, because the filter above only matched a rule
            // whose outboundTag or balancerTag was found in a set.
            residualCatchAll != null -> targetKeys.firstNotNullOf { key ->
                residualCatchAll.text(key)?.let { key to it }
            }
            (outbounds.firstOrNull() as? JsonObject)?.text("tag") in protocolTags ->
                "outboundTag" to requireNotNull((outbounds.first() as JsonObject).text("tag"))
            else -> throw ConfigBuilder.UnsafeConfiguration(
                "Не удалось применить настройки подключения. Выберите другой сервер.",
            )
        }

        // With directInsertAt 1 and the first regional or catch-all rule of this inbound at index
        // 3, firstDiverter is 3. When no such rule exists, it is rules.size and the new rules are
        // appended at the end.
        val firstDiverter = (directInsertAt until rules.size).firstOrNull { index ->
            val jsonRule = rules[index] as? JsonObject
            jsonRule != null && jsonRule.appliesTo(tunTag) && (isRegional(jsonRule) || jsonRule.catchAll())
        } ?: rules.size

        // Direct rules of this inbound after the first diverter, kept in their original order.
        val postExistingDirects = rules.drop(firstDiverter)
            .mapNotNull { it as? JsonObject }
            .filter { it.appliesTo(tunTag) && !isRegional(it) && !it.catchAll() }
            .distinct()

        // The copied direct rules also stay in their places after the inserted pair. With
        // firstDiverter 3, the result is rules 0–2, then the copies, then the domain and ip rules,
        // then rules 3 onward.
        return rules.take(firstDiverter) +
            postExistingDirects +
            listOf(
                route(tunTag, target, "domain", domains),
                route(tunTag, target, "ip", listOf("geoip:ru")),
            ) +
            rules.drop(firstDiverter)
    }

    /**
     * A rule with no inboundTag applies to every inbound and so counts for tunTag.
     */
    private fun JsonObject.appliesTo(tunTag: String) =
        this["inboundTag"] == null || strings("inboundTag").contains(tunTag)

    /**
     * A rule is regional when its _rumi marker, a built-in domain matcher or geoip:ru in its ip
     * list says so.
     */
    private fun JsonObject.regional() =
        text("_rumi") in setOf("direct-ru", "direct-ru-ip") ||
            strings("domain").any(domainMatchers::contains) ||
            strings("ip").contains("geoip:ru")

    /// A rule with only type, network, inboundTag and a target, whose network is absent or both tcp and udp.
    private fun JsonObject.catchAll(): Boolean {
        // Any other key, such as domain or port, makes the rule specific.
        if (keys.any { it !in targetKeys + setOf("type", "network", "inboundTag") }) return false
        if (this["network"] != null) {
            // "tcp, udp" splits and trims to {tcp, udp} and passes. "tcp" alone fails, and so does
            // a non-string network, which yields null.
            val network = text("network")?.split(',')?.map(String::trim)?.toSet()
            if (network != setOf("tcp", "udp")) return false
        }
        return true
    }

    /**
     * Non-array values and non-primitive items are skipped, so a missing key yields an empty list.
     */
    private fun JsonObject.strings(key: String) =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    /**
     * Returns null for absent keys, for non-primitive values and for JSON null.
     */
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

}
