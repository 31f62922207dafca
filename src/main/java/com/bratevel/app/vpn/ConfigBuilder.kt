/*
 * Rewrites an imported profile's JSON into the config the core runs, and offers checks on a
 * profile before it is used. build first reserves collision-free tags for the tun inbound and the
 * added outbounds through ClientTags, then replaces the inbounds, hardens the proxy outbounds and
 * appends its own outbounds. It then rebuilds routing with its managed rules ahead of the
 * profile's rules and repairs balancer fallbacks. Next it cleans and optionally encrypts the DNS
 * section, and finally forces stats, policy and log settings. Geo matchers unknown to the core are
 * stripped along the way and returned in Result so the caller can report them.
 */
package com.bratevel.app.vpn

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Turns an imported profile into the config the core runs: the profile's own
 * inbounds are replaced by a tun inbound, and DNS, block and direct outbounds
 * plus the matching routing rules are added around the profile's outbounds.
 */
object ConfigBuilder {

    /**
     * Base names only: build passes them through ClientTags.allocate, so the tags in the output
     * may carry a letter prefix or a numeric suffix.
     */
    const val TUN_TAG = "tun-in"
    const val DNS_TAG = "rumi-dns"
    const val BLOCK_TAG = "rumi-block"
    /** Outbound that sends the user's [DirectSites] straight to the internet. */
    const val DIRECT_SITES_TAG = "rumi-direct-sites"

    /**
     * Written into the tun inbound's settings.
     */
    const val MTU = 1500

    /**
     * Geosite categories isKnownMatcher accepts; a rule or DNS entry naming any other category
     * loses that matcher.
     */
    val GEOSITE = setOf(
        "category-ru", "category-gov-ru", "private",
        "yandex", "vk", "mailru",
        "category-ads-all",
        "telegram", "google", "youtube", "openai", "apple", "microsoft",
    )

    /** Resolvers rewritten to DoH outside the tunnel (`https+local`). */
    private val DOH_DIRECT = setOf("77.88.8.8", "77.88.8.1")

    /** Resolvers rewritten to DoH through the tunnel. */
    private val DOH_TUNNEL = setOf("1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4")


    /**
     * Outbounds with these protocols count as proxies when outbounds are hardened, when balancer
     * fallbacks are resolved, and in serverHosts and hasProxyOutbounds.
     */
    private val PROXY_PROTOCOLS = setOf(
        "vless", "vmess", "trojan", "shadowsocks", "hysteria", "wireguard",
    )


    /**
     * Geoip codes isKnownMatcher accepts, compared after lowercasing and after any leading "!" is
     * removed.
     */
    val GEOIP = setOf("ru", "private", "by", "kz")

    /**
     * Matches a string made only of digits and dots, or any string that contains a colon, so IPv4
     * literals, IPv6 literals and host:port forms are all treated as addresses rather than
     * hostnames.
     */
    private val ipRe = Regex("^[0-9.]+$|:")

    /**
     * Carries a message meant for the user; because it extends IllegalArgumentException, a caller
     * that catches that type catches this too.
     */
    class UnsafeConfiguration(message: String) : IllegalArgumentException(message)

    /**
     * json is the finished config text; droppedGeo lists each removed matcher once, in the order
     * it was first met.
     */
    data class Result(val json: String, val droppedGeo: List<String>)

    /**
     * Throws UnsafeConfiguration when tags cannot be allocated, when user and service inbound tags
     * clash, or when no usable DNS server is left; russianDirect null skips RegionalRouting
     * entirely, while false still runs it but without an added direct outbound.
     */
    fun build(
        doc: JsonObject,
        landingOverrides: Map<String, List<String>> = emptyMap(),
        logLevel: String = "warning",
        encryptDns: Boolean = true,
        directSites: Collection<String> = DirectSites.DEFAULTS,
        russianDirect: Boolean? = null,
    ): Result {
        // An empty result turns off the direct-sites outbound, its domain rule and the extra
        // IPv6-source block rule.
        val directSiteMatchers = DirectSites.expanded(directSites)
        // Runs before anything is allocated and reads the profile's original inbounds, which root
        // drops below; it can throw if a user inbound shares a tag with a service inbound.
        val sourceInboundTags = userInboundTags(doc)
        val tags = ClientTags(doc)
        // Allocation order matters because each call adds its tag to the used set, so later calls
        // can never return the same tag; the tun tag only appears as an inboundTag, which is why
        // it skips the selector-prefix check.
        val tunTag = tags.allocate(TUN_TAG, ruleTarget = false)
        val dnsTag = tags.allocate(DNS_TAG, ruleTarget = true)
        val blockTag = tags.allocate(BLOCK_TAG, ruleTarget = true)
        val directSitesTag =
            if (directSiteMatchers.isEmpty()) null else tags.allocate(DIRECT_SITES_TAG, ruleTarget = true)
        val russianDirectTag =
            if (russianDirect == true) tags.allocate(RegionalRouting.DIRECT_TAG, ruleTarget = true) else null
        val dropped = mutableListOf<String>()

        // All other top-level keys carry over unchanged unless overwritten below, which happens to
        // inbounds, outbounds, routing, dns, stats, policy and log.
        val root = doc.filterKeys { it != "meta" && it != "inbounds" && it != "remarks" }.toMutableMap()

        val tunInbound = buildJsonObject {
            put("tag", tunTag)
            put("protocol", "tun")
            put("port", 0)
            put("settings", buildJsonObject { put("name", "rumi0"); put("MTU", MTU) })
            put("sniffing", buildJsonObject {
                put("enabled", true)
                // Sniffing looks for HTTP, TLS and QUIC, and with routeOnly false the sniffed
                // domain is used as the destination itself, not just for routing, so domain rules
                // such as the direct-sites list can match traffic that arrives at the tun as bare
                // IPs.
                put("destOverride", JsonArray(listOf(JsonPrimitive("http"), JsonPrimitive("tls"), JsonPrimitive("quic"))))
                put("routeOnly", false)
            })
        }

        // The tun inbound is the only inbound in the output, which is why user inbound tags in
        // rules are rewritten to it further down.
        root["inbounds"] = JsonArray(listOf(tunInbound))

        val outbounds = (doc["outbounds"] as? JsonArray).orEmpty()
        // Entries that are not objects, have no protocol, or use a non-proxy protocol pass through
        // untouched; only proxy outbounds get streamSettings.sockopt created or merged.
        val sanitized = outbounds.map { el ->
            val o = el as? JsonObject ?: return@map el
            val proto = (o["protocol"] as? JsonPrimitive)?.contentOrNull ?: return@map el
            if (proto !in PROXY_PROTOCOLS) return@map el

            // Proxy outbounds dial over IPv4 unless the profile sets its own domain strategy.
            val streamSettings = (o["streamSettings"] as? JsonObject).orEmpty().toMutableMap()
            val sockopt = (streamSettings["sockopt"] as? JsonObject).orEmpty().toMutableMap()
            // A domainStrategy already set by the profile is kept; only a missing key gets
            // UseIPv4.
            if (sockopt["domainStrategy"] == null) {
                sockopt["domainStrategy"] = JsonPrimitive("UseIPv4")
            }
            streamSettings["sockopt"] = JsonObject(sockopt)

            // The other keys of the outbound are kept, and only streamSettings is replaced by the
            // merged copy.
            JsonObject(o.toMutableMap().also {
                it["streamSettings"] = JsonObject(streamSettings)
            })
        }
        // The profile's outbounds stay first and in their original order, followed by dns,
        // blackhole, then the optional direct-sites and regional-direct freedom outbounds.
        root["outbounds"] = JsonArray(
            sanitized + listOf(
                buildJsonObject { put("tag", dnsTag); put("protocol", "dns") },
                buildJsonObject { put("tag", blockTag); put("protocol", "blackhole") },
            ) + listOfNotNull(directSitesTag?.let {
                buildJsonObject {
                    put("tag", it)
                    put("protocol", "freedom")
                    put("settings", buildJsonObject { put("domainStrategy", "UseIPv4") })
                }
            }) + listOfNotNull(russianDirectTag?.let {
                buildJsonObject {
                    put("tag", it)
                    put("protocol", "freedom")
                    put("settings", buildJsonObject { put("domainStrategy", "UseIPv4") })
                }
            })
        )

        // Read from the original outbounds; the hardening above leaves tags unchanged, so these
        // match the output.
        val proxyTags = proxyTags(doc)
        val protectedAuxiliaryFallbacks = protectedAuxiliaryFallbacks(doc)
        // A balancer whose fallbackTag is a proxy, a blackhole or a checked loopback is left as it
        // is; any other fallback is re-pointed below.
        val selectorOutboundTags = proxyTags.toMutableSet().also {
            it += protectedAuxiliaryFallbacks
        }

        val routing = (doc["routing"] as? JsonObject).orEmpty()
        val rules = mutableListOf<JsonElement>()

        // DNS queries from the tun go to the DNS outbound; IPv6 destinations are blackholed.
        rules += buildJsonObject {
            // Only DNS traffic arriving at the tun inbound is caught here, so other inbounds of
            // the profile are not affected.
            put("type", "field"); put("inboundTag", JsonArray(listOf(JsonPrimitive(tunTag))))
            put("port", "53"); put("outboundTag", dnsTag)
        }
        rules += buildJsonObject {
            put("type", "field"); put("inboundTag", JsonArray(listOf(JsonPrimitive(tunTag))))
            put("ip", JsonArray(listOf(JsonPrimitive("::/0")))); put("outboundTag", blockTag)
        }
        // With direct sites enabled, IPv6 sources are blackholed as well.
        if (directSitesTag != null) {
            rules += buildJsonObject {
                put("type", "field"); put("inboundTag", JsonArray(listOf(JsonPrimitive(tunTag))))
                put("sourceIP", JsonArray(listOf(JsonPrimitive("::/0")))); put("outboundTag", blockTag)
            }
            rules += buildJsonObject {
                put("type", "field"); put("inboundTag", JsonArray(listOf(JsonPrimitive(tunTag))))
                put(
                    "domain",
                    JsonArray(directSiteMatchers.map { JsonPrimitive("domain:$it") }),
                )
                put("outboundTag", directSitesTag)
            }
        }
        // Two managed rules, or four with direct sites; RegionalRouting receives this count so it
        // knows where the managed rules end and the profile's rules begin.
        val managedRuleCount = rules.size
        // The profile's rules follow the managed ones, so a profile rule can never override the
        // DNS capture, the IPv6 block or the direct-sites rule.
        val sourceRules = (routing["rules"] as? JsonArray).orEmpty()
        for (raw in sourceRules) {
            // A rule that is not a JSON object is dropped without being reported.
            val rule = raw as? JsonObject ?: continue
            var drop = false
            // Copy each rule without "_rumi", pointing user inbound tags at the tun
            // and dropping geo matchers the core does not know.
            val out = buildMap<String, JsonElement> {
                for ((k, v) in rule) {
                    when {
                        k == "_rumi" -> continue
                        // Each user inbound tag becomes the tun tag and duplicates are removed, so
                        // ["socks-in","http-in"] with both user tags becomes a single tun tag
                        // entry; a string inboundTag that is not an array falls to the else branch
                        // and is copied unchanged.
                        k == "inboundTag" && v is JsonArray -> put(k, JsonArray(v.map { el ->
                            val tag = (el as? JsonPrimitive)?.contentOrNull
                            if (tag != null && tag in sourceInboundTags) JsonPrimitive(tunTag) else el
                        }.distinct()))
                        // Unknown matchers are recorded even when the rule survives:
                        // ["geosite:foo","example.com"] keeps "example.com" and reports
                        // "geosite:foo".
                        k in setOf("domain", "ip", "source") && v is JsonArray -> {
                            val kept = v.filter { el ->
                                val m = (el as? JsonPrimitive)?.contentOrNull
                                if (m != null && !isKnownMatcher(m)) dropped.add(m)
                                m == null || isKnownMatcher(m)
                            }
                            // When nothing is left the whole rule is dropped rather than kept with
                            // an empty list; this also drops a rule whose list was already empty.
                            if (kept.isEmpty()) drop = true
                            put(k, JsonArray(kept))
                        }
                        else -> put(k, v)
                    }
                }
            }
            // The copy keeps the original key order, minus "_rumi".
            if (!drop) rules.add(JsonObject(out))
        }

        // Null when routing has no balancers array; a non-array value then stays in routing
        // unchanged, because newRouting starts as a copy.
        val balancers = (routing["balancers"] as? JsonArray)?.map { el ->
            val b = el as? JsonObject ?: return@map el
            val fb = (b["fallbackTag"] as? JsonPrimitive)?.contentOrNull ?: return@map el
            // Balancers without a fallbackTag, or with a fallbackTag that already names a kept
            // target, are returned unchanged.
            if (fb in selectorOutboundTags) return@map el
            val selector = (b["selector"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
            var resolved: String? = null
            // Each selector is tried in order, first as an exact tag and then as a prefix: with
            // fallbackTag "gone", selector ["eu-"] and proxy tags ["us-1","eu-2"], the fallback
            // becomes "eu-2".
            for (s in selector) {
                resolved = proxyTags.firstOrNull { it == s }
                    ?: proxyTags.firstOrNull { it.startsWith(s) }
                if (resolved != null) break
            }
            // With no selector match the first proxy tag is used; if the profile has no proxy at
            // all the balancer stays as it was.
            if (resolved == null) resolved = proxyTags.firstOrNull()
            resolved?.let {
                JsonObject(b.toMutableMap().also { m -> m["fallbackTag"] = JsonPrimitive(it) })
            } ?: el
        }

        val newRouting = routing.toMutableMap()
        var routingRules: List<JsonElement> = rules
        // Gets the finished outbounds, which the code above always sets as a JsonArray, so the
        // cast cannot fail here.
        if (russianDirect != null) {
            routingRules = RegionalRouting.apply(
                doc,
                root["outbounds"] as JsonArray,
                routingRules,
                managedRuleCount,
                tunTag,
                russianDirectTag,
            )
        }
        // Every other key of the profile's routing object, such as domainStrategy, is kept.
        newRouting["rules"] = JsonArray(routingRules)
        // Only written when the profile had a balancers array.
        if (balancers != null) newRouting["balancers"] = JsonArray(balancers)
        root["routing"] = JsonObject(newRouting)

        val hosts = serverHosts(doc)
        // A profile without dns gets two public resolvers with IPv4-only queries; a dns value that
        // is present but not an object makes the profile unusable.
        val dns = when (val rawDns = doc["dns"]) {
            null -> buildJsonObject {
                put("servers", JsonArray(listOf(JsonPrimitive("1.1.1.1"), JsonPrimitive("8.8.8.8"))))
                put("queryStrategy", "UseIPv4")
            }
            is JsonObject -> rawDns
            else -> throw UnsafeConfiguration("Не удалось прочитать DNS этого профиля. Выберите другой сервер.")
        }
        // A servers value that is missing or not an array is rejected instead of replaced with
        // defaults.
        val dnsServers = (dns["servers"] as? JsonArray)
            ?: throw UnsafeConfiguration("В профиле нет подходящего DNS. Выберите другой сервер.")
        // Plain string servers and objects without a domains array pass through as they are; only
        // an object's domains list gets filtered.
        val sanitizedServers = dnsServers.mapNotNull { s ->
            if (s !is JsonObject) return@mapNotNull s
            val ds = s["domains"] as? JsonArray ?: return@mapNotNull s
            val kept = ds.filter { g ->
                val m = (g as? JsonPrimitive)?.contentOrNull
                if (m != null && !isKnownMatcher(m)) dropped.add(m)
                m == null || isKnownMatcher(m)
            }
            // A server whose every domain matcher was unknown is removed rather than left with an
            // empty list; a domains list that was empty to begin with is kept.
            if (ds.isNotEmpty() && kept.isEmpty()) return@mapNotNull null
            JsonObject(s.toMutableMap().also { it["domains"] = JsonArray(kept) })
        }

        // Encryption runs before the managed server is added, so that server always stays plain.
        val encryptedServers = sanitizedServers.map { if (encryptDns) encryptServer(it) else it }
        // The server list can only be empty here if the profile listed none or every one was
        // removed for unknown domains; this check runs whether or not encryption is on.
        if (encryptedServers.isEmpty()) {
            throw UnsafeConfiguration("В профиле нет подходящего DNS. Выберите другой сервер.")
        }
        // A dedicated resolver placed first that answers only the exact hostnames of the proxy
        // servers, so those names never fall to the profile's own servers.
        val managedServers = if (hosts.isEmpty()) emptyList() else listOf(
            buildJsonObject {
                put("address", "77.88.8.8")
                put("domains", JsonArray(hosts.map { JsonPrimitive("full:$it") }))
                // Keeps this server from being used as a fallback for queries outside its domain
                // list.
                put("skipFallback", true)
            }
        )
        val newDns = dns.toMutableMap()
        // The profile's hosts come first and an override is put after them, so for the same host
        // the override replaces the profile's entry; a host with an empty override list keeps
        // whatever the profile had.
        val managedHosts = buildMap<String, JsonElement> {
            val existing = dns["hosts"] as? JsonObject
            if (existing != null) putAll(existing)
            hosts.forEach { host ->
                val overrides = landingOverrides[host]?.takeIf { it.isNotEmpty() }
                if (overrides != null) put(host, JsonArray(overrides.map(::JsonPrimitive)))
            }
        }
        // The managed resolver goes first, ahead of the profile's servers.
        newDns["servers"] = JsonArray(
            managedServers + encryptedServers,
        )
        if (managedHosts.isNotEmpty()) newDns["hosts"] = JsonObject(managedHosts)
        root["dns"] = JsonObject(newDns)

        // Traffic counters: enable outbound uplink/downlink stats.
        root["stats"] = JsonObject(emptyMap())
        // Other policy sections and other system flags from the profile are kept; only the two
        // outbound stats flags are forced to true.
        val policy = (doc["policy"] as? JsonObject).orEmpty()
        val sys = (policy["system"] as? JsonObject).orEmpty().toMutableMap()
        sys["statsOutboundUplink"] = JsonPrimitive(true)
        sys["statsOutboundDownlink"] = JsonPrimitive(true)
        val policyMap = policy.toMutableMap().also { it["system"] = JsonObject(sys) }
        root["policy"] = JsonObject(policyMap)

        // Core log level comes from the caller; the access log is always off.
        root["log"] = JsonObject(mapOf(
            "loglevel" to JsonPrimitive(logLevel),
            "access" to JsonPrimitive("none"),
        ))

        // Duplicates can come from several rules or servers naming the same matcher; distinct
        // keeps the first occurrence of each.
        return Result(JsonObject(root).toString(), dropped.distinct())
    }

    private fun encryptServer(server: JsonElement): JsonElement {
        if (server is JsonPrimitive && server.isString) {
            return dohAddress(server.content)?.let(::JsonPrimitive) ?: server
        }
        if (server !is JsonObject) return server
        val address = (server["address"] as? JsonPrimitive)?.contentOrNull ?: return server
        val port = (server["port"] as? JsonPrimitive)?.contentOrNull
        // A numeric port still yields its text through contentOrNull, so 53 and "53" behave alike.
        val protected = dohAddress(if (port == null) address else "$address:$port") ?: return server
        return JsonObject(server.toMutableMap().also {
            it["address"] = JsonPrimitive(protected)
            // The port is dropped because the DoH URL now says where to connect.
            it.remove("port")
        })
    }

    /**
     * Returns the JSON objects in settings[key], skipping non-object items; a missing settings or
     * key gives an empty list.
     */
    private fun jsonObjects(settings: JsonObject?, key: String): List<JsonObject> =
        (settings?.get(key) as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

    /**
     * Collects tags of blackhole outbounds, and of loopback outbounds whose settings.inboundTag is
     * non-blank and has no control characters; outbounds with empty tags are never included.
     */
    private fun protectedAuxiliaryFallbacks(doc: JsonObject): Set<String> =
        (doc["outbounds"] as? JsonArray).orEmpty().mapNotNull { element ->
            val outbound = element as? JsonObject ?: return@mapNotNull null
            val tag = (outbound["tag"] as? JsonPrimitive)?.contentOrNull
                ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            when ((outbound["protocol"] as? JsonPrimitive)?.contentOrNull) {
                "blackhole" -> tag
                "loopback" -> ((outbound["settings"] as? JsonObject)?.get("inboundTag") as? JsonPrimitive)
                    ?.contentOrNull
                    ?.takeIf { target ->
                        target.isNotBlank() && target.none { it.isISOControl() }
                    }
                    ?.let { tag }
                else -> null
            }
        }.toSet()

    /**
     * Keeps profile order, which decides the first-proxy fallback in build; proxy outbounds
     * without a string tag are skipped.
     */
    private fun proxyTags(doc: JsonObject): List<String> =
        (doc["outbounds"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val proto = (o["protocol"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            if (proto !in PROXY_PROTOCOLS) return@mapNotNull null
            (o["tag"] as? JsonPrimitive)?.contentOrNull
        }

    /**
     * Returns the tags of the profile's socks, http and tun inbounds, which build rewrites to the
     * tun tag in routing rules.
     */
    private fun userInboundTags(doc: JsonObject): Set<String> {
        // Service tags: the tags of the dns and api sections, plus every inbound a loopback
        // outbound feeds into.
        val local = buildSet {
            listOf("dns", "api").forEach { key ->
                ((doc[key] as? JsonObject)?.get("tag") as? JsonPrimitive)?.contentOrNull?.let(::add)
            }
            (doc["outbounds"] as? JsonArray)?.forEach { element ->
                val outbound = element as? JsonObject ?: return@forEach
                if ((outbound["protocol"] as? JsonPrimitive)?.contentOrNull != "loopback") return@forEach
                val target = ((outbound["settings"] as? JsonObject)
                    ?.get("inboundTag") as? JsonPrimitive)?.contentOrNull
                if (target != null) add(target)
            }
        }
        // Inbounds of other protocols, and inbounds with a missing or empty tag, are left out, so
        // rules naming them keep their tag.
        val source = (doc["inbounds"] as? JsonArray).orEmpty().mapNotNull { element ->
            val inbound = element as? JsonObject ?: return@mapNotNull null
            val protocol = (inbound["protocol"] as? JsonPrimitive)?.contentOrNull
            val tag = (inbound["tag"] as? JsonPrimitive)?.contentOrNull
            if (protocol !in listOf("socks", "http", "tun") || tag.isNullOrEmpty()) null else tag
        }.toSet()
        // A clash would mean rules meant for a service inbound also get rewritten to the tun tag,
        // so the profile is refused instead.
        source.firstOrNull { it in local }?.let {
            throw UnsafeConfiguration(
                "В профиле совпадают пользовательский и служебный входы. Выберите другой сервер.",
            )
        }
        return source
    }

    /** DoH URL for a known plain resolver on port 53, or null. */
    fun dohAddress(address: String): String? {
        val host = address.removePrefix("udp://").substringBefore(':').trim()
        val port = address.removePrefix("udp://").substringAfter(':', "53")
        // A resolver on any other port is left alone, since only port-53 resolvers are rewritten.
        if (port != "53") return null
        return when (host) {
            in DOH_DIRECT -> "https+local://$host/dns-query"
            in DOH_TUNNEL -> "https://$host/dns-query"
            else -> null
        }
    }

    /**
     * True only when the profile has an outbounds array and no outbound is found sending
     * plaintext; outbounds that are not objects, lack a protocol, or use other protocols are not
     * counted as plaintext.
     */
    fun encryptedOnly(doc: JsonObject): Boolean {
        val outbounds = doc["outbounds"] as? JsonArray ?: return false
        return outbounds.none { element ->
            val outbound = element as? JsonObject ?: return@none false
            val protocol = (outbound["protocol"] as? JsonPrimitive)?.contentOrNull
                ?: return@none false
            // Compared in lowercase; a missing security value counts as "none", so a vless or
            // trojan outbound without TLS or REALITY makes the result false.
            val security = ((outbound["streamSettings"] as? JsonObject)
                ?.get("security") as? JsonPrimitive)?.contentOrNull?.lowercase() ?: "none"
            val settings = outbound["settings"] as? JsonObject
            // For vmess a missing user security counts as "auto"; any user with "none" or "zero"
            // counts as plaintext.
            when (protocol) {
                "vless" -> security != "tls" && security != "reality"
                "trojan" -> security != "tls" && security != "reality"
                "vmess" -> jsonObjects(settings, "vnext").any { server ->
                    jsonObjects(server, "users").any { user ->
                        (user["security"].contentOrNull?.lowercase() ?: "auto") in setOf("none", "zero")
                    }
                }
                "shadowsocks" -> jsonObjects(settings, "servers").any { server ->
                    val method = server["method"].contentOrNull?.lowercase().orEmpty()
                    // A shadowsocks server with no method, "none" or "plain" counts as plaintext.
                    method.isEmpty() || method == "none" || method == "plain"
                }
                else -> false
            }
        }
    }

    /**
     * A missing or non-array outbounds value gives false.
     */
    fun hasProxyOutbounds(doc: JsonObject): Boolean =
        (doc["outbounds"] as? JsonArray)?.any { element ->
            ((element as? JsonObject)?.get("protocol") as? JsonPrimitive)?.contentOrNull in PROXY_PROTOCOLS
        } ?: false

    /**
     * Works on a nullable element, so a missing key or a non-primitive value gives null instead of
     * failing.
     */
    private val JsonElement?.contentOrNull: String?
        get() = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    /**
     * False for geoip/geosite categories outside [GEOIP]/[GEOSITE] and for
     * external dat matchers; any other matcher is accepted.
     */
    fun isKnownMatcher(m: String): Boolean = when {
        // The "!" negation and case are ignored, so "geoip:!RU" counts as known.
        m.startsWith("geoip:") -> m.removePrefix("geoip:").removePrefix("!").lowercase() in GEOIP
        // Any "@attribute" suffix is ignored, so "geosite:google@cn" is checked as "google".
        m.startsWith("geosite:") -> m.removePrefix("geosite:").substringBefore('@').lowercase() in GEOSITE
        // External dat files are always rejected, whatever they name.
        m.startsWith("ext:") || m.startsWith("ext-ip:") || m.startsWith("ext-domain:") -> false
        else -> true
    }

    /**
     * An empty string when the profile has no remarks or its value is not a primitive.
     */
    fun remarks(doc: JsonObject): String =
        (doc["remarks"] as? JsonPrimitive)?.contentOrNull ?: ""

    /**
     * Gathers hostnames from vnext and servers entries of proxy outbounds, lowercased and
     * deduplicated in first-seen order, for the managed DNS server and landing overrides in build.
     */
    fun serverHosts(doc: JsonObject): List<String> {
        val out = mutableSetOf<String>()
        val outbounds = doc["outbounds"] as? JsonArray ?: return emptyList()
        for (el in outbounds) {
            val o = el as? JsonObject ?: continue
            val proto = (o["protocol"] as? JsonPrimitive)?.contentOrNull ?: continue
            if (proto !in PROXY_PROTOCOLS) continue
            val settings = o["settings"] as? JsonObject ?: continue
            for (key in listOf("vnext", "servers")) {
                val srv = settings[key] as? JsonArray ?: continue
                for (s in srv) {
                    val addr = (s as? JsonObject)?.get("address")?.let { (it as? JsonPrimitive)?.contentOrNull }
                    if (addr != null && !ipRe.containsMatchIn(addr)) out.add(addr.lowercase())
                }
            }
        }
        return out.toList()
    }

    /**
     * Holds every tag-like value found in the profile, plus balancer and observatory selectors, so
     * tags allocated for build clash with neither.
     */
    class ClientTags(doc: JsonObject) {
        /**
         * Insertion-ordered; allocate adds each tag it returns, so one instance has to be shared
         * across all allocations for a single build.
         */
        private val used = linkedSetOf<String>()
        /**
         * Kept as prefixes, since a selector matches every tag that begins with it.
         */
        private val selectors = mutableListOf<String>()

        /**
         * Scans the original profile, including the inbounds that build later drops, so no new tag
         * repeats any of them.
         */
        init {
            collect(doc)
            ((doc["routing"] as? JsonObject)?.get("balancers") as? JsonArray)?.forEach { balancer ->
                ((balancer as? JsonObject)?.get("selector") as? JsonArray)?.forEach { selector ->
                    (selector as? JsonPrimitive)?.contentOrNull?.let(selectors::add)
                }
            }
            // Observatory selectors are checked too, so that an added outbound is never swept into
            // probing or balancing by a prefix match.
            listOf("observatory", "burstObservatory").forEach { key ->
                ((doc[key] as? JsonObject)?.get("subjectSelector") as? JsonArray)?.forEach { selector ->
                    (selector as? JsonPrimitive)?.contentOrNull?.let(selectors::add)
                }
            }
        }

        /**
         * Walks the whole tree, so tag values nested anywhere, such as a loopback's
         * settings.inboundTag, are recorded too.
         */
        private fun collect(element: JsonElement) {
            when (element) {
                is JsonObject -> {
                    element.forEach { (key, value) ->
                        if (key in setOf("tag", "outboundTag", "balancerTag", "fallbackTag", "inboundTag")) {
                            // Only string primitives are recorded here, and a null-content string
                            // would be recorded as "".
                            if (value is JsonPrimitive && value.isString) used.add(value.contentOrNull.orEmpty())
                            if (value is JsonArray) {
                                value.forEach { item ->
                                    (item as? JsonPrimitive)?.contentOrNull?.let(used::add)
                                }
                            }
                        }
                        // Recursion goes into every value, including the ones just recorded, so
                        // nested objects under tag keys are scanned too.
                        collect(value)
                    }
                }
                is JsonArray -> element.forEach(::collect)
                else -> Unit
            }
        }

        /**
         * Picks a tag not yet used in the profile. Tags used as rule targets also
         * must not start with any balancer or observatory selector.
         */
        fun allocate(base: String, ruleTarget: Boolean): String {
            // Each character yields a prefixed candidate such as "a-rumi-dns", used when the bare
            // base or all its numbered forms are taken or blocked by a selector.
            val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789_-"
            // With selector "rumi" and ruleTarget true, "rumi-dns" and its suffixed forms are
            // skipped, and "a-rumi-dns" is the first candidate tried next.
            val candidates = listOf(base) + alphabet.map { character -> "$character-$base" }
            for (candidate in candidates) {
                // The whole candidate is skipped when it starts with a selector, since every
                // suffixed form would start with it as well.
                if (ruleTarget && selectors.any { candidate.startsWith(it) }) continue
                // Suffix 0 means the bare candidate; for example, if "tun-in" is already used,
                // "tun-in-1" is returned next.
                for (suffix in 0..(used.size + selectors.size + 1)) {
                    val tag = if (suffix == 0) candidate else "$candidate-$suffix"
                    if (tag in used) continue
                    // Rechecked per suffix, because a selector such as "rumi-dns-1" blocks some
                    // numbered forms but not the bare one.
                    if (ruleTarget && selectors.any { tag.startsWith(it) }) continue
                    used.add(tag)
                    return tag
                }
            }
            // Reached only when every prefixed candidate and every suffix in range is taken or
            // blocked by a selector.
            throw UnsafeConfiguration(
                "Этот профиль не позволяет безопасно применить исключения. Выберите другой сервер.",
            )
        }
    }

}
