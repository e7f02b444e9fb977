/*
 * holds one dns filtering policy, read by fromJson from a json object and written back by toJson
 * under the same keys, and answers decide for each queried name. decide first canonicalises the
 * name with canonical. it then checks the block and allow sets with matches, which also accepts
 * parent domains, then the fixed encrypted-dns endpoints and the search-engine names in
 * safeTarget, and only then calls the caller's category callback. domain sets are stored already
 * canonical, so names and entries compare as plain lowercase strings.
 */
package com.zenvivik.sensing

import org.json.JSONArray
import org.json.JSONObject

/** the dns filter policy: it decides, it does not resolve. */
data class DnsRules(
    val enabled: Boolean,
    /** exact host or a suffix: "ads.example.com" also blocks "x.ads.example.com" */
    val blockDomains: Set<String>,
    /** exact host or a suffix: "allowed.example.com" also allows "x.allowed.example.com" */
    val allowDomains: Set<String>,
    /** category ids to block; a non-empty list asks the category lookup */
    val categories: List<String>,
    val safeSearch: Boolean,
    val blockEncrypted: Boolean,
) {
    /**
     * decide only produces Block with one of the tags "blocklist", "encrypted_dns" or "category".
     */
    sealed class Verdict {
        object Pass : Verdict()
        /** resolve to the strict endpoint instead of the asked name */
        data class Rewrite(val target: String) : Verdict()
        data class Block(val why: String) : Verdict()
    }

    /** blocklist first, then encrypted dns, safe search, the allowlist and the categories */
    fun decide(name: String, categoryBlocked: (String) -> Number): Verdict {
        // a name canonical rejects (empty, or over 253 chars) passes, and this check comes even
        // before enabled.
        val n = canonical(name) ?: return Verdict.Pass
        if (!enabled) return Verdict.Pass

        // the blocklist wins over the allowlist: a name matching both is blocked.
        if (matches(n, blockDomains)) return Verdict.Block("blocklist")

        // the allowlist exempts a name from the encrypted-dns and category blocks below, but not
        // from the safe-search rewrite.
        val allowed = matches(n, allowDomains)
        // the public dns doh/dot endpoints, and firefox's canary name
        if (blockEncrypted && !allowed &&
            (matches(n, ENCRYPTED_DNS) || n == CANARY)
        ) return Verdict.Block("encrypted_dns")

        if (safeSearch) {
            val rewrite = safeTarget(n)
            if (rewrite != null) return Verdict.Rewrite(rewrite)
        }

        if (allowed) return Verdict.Pass

        // only whether categories is empty matters here; the ids are not passed to
        // categoryBlocked, and only a result whose toInt() is 1 blocks, so 0 or 2 pass.
        // "localhost" and "1.0.0.127.in-addr.arpa" never reach the callback.
        if (categories.isNotEmpty() &&
            // reverse lookups and single labels are not looked up
            !n.endsWith(".arpa") && '.' in n && categoryBlocked(n).toInt() == 1
        ) return Verdict.Block("category")

        return Verdict.Pass
    }

    /** json with the keys [fromJson] reads: {enabled, block_domains, allow_domains, ...} */
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("block_domains", JSONArray(blockDomains.toList()))
        .put("allow_domains", JSONArray(allowDomains.toList()))
        .put("block_categories", JSONArray(categories))
        .put("safe_search", safeSearch)
        .put("block_encrypted_dns", blockEncrypted)

    companion object {
        private fun strings(array: JSONArray?): List<String> {
            if (array == null) return emptyList()
            return (0 until array.length()).mapNotNull { array.optString(it, null) }
        }

        /** a missing policy is the empty policy */
        fun fromJson(json: JSONObject?): DnsRules {
            // every flag off and every set empty, so decide passes every name.
            if (json == null) {
                return DnsRules(false, emptySet(), emptySet(), emptyList(), false, false)
            }
            // missing keys read as false or empty; domains go through canonical, so
            // "*.Ads.Example.com." is stored as "ads.example.com", rejected entries drop out and
            // duplicates collapse, while category ids are kept as given.
            return DnsRules(
                enabled = json.optBoolean("enabled", false),
                blockDomains = strings(json.optJSONArray("block_domains"))
                    .mapNotNull { canonical(it) }.toSet(),
                allowDomains = strings(json.optJSONArray("allow_domains"))
                    .mapNotNull { canonical(it) }.toSet(),
                categories = strings(json.optJSONArray("block_categories")),
                safeSearch = json.optBoolean("safe_search", false),
                blockEncrypted = json.optBoolean("block_encrypted_dns", false),
            )
        }

        /** firefox's doh canary name */
        const val CANARY = "use-application-dns.net"

        /** the public encrypted-dns endpoints */
        val ENCRYPTED_DNS = setOf(
            "dns.google", "dns.google.com", "8888.google", "dns64.dns.google",
            "cloudflare-dns.com", "one.one.one.one", "1dot1dot1dot1.cloudflare-dns.com",
            "dns.quad9.net", "dns9.quad9.net", "dns10.quad9.net", "dns11.quad9.net",
            "doh.opendns.com", "doh.familyshield.opendns.com",
            "dns.adguard.com", "dns.adguard-dns.com", "dns-family.adguard.com",
            "family.adguard-dns.com",
            "doh.cleanbrowsing.org",
            "dns.nextdns.io",
            "doh.dns.sb",
            "dns.alidns.com", "doh.pub",
            "dns.twnic.tw",
            "doh.libredns.gr",
            "dns.controld.com", "freedns.controld.com",
            "doh.mullvad.net", "dns.mullvad.net",
            "dns0.eu", "zero.dns0.eu", "kids.dns0.eu",
            "private.canadianshield.cira.ca",
            "ordns.he.net",
            "doh.xfinity.com",
        )

        /** the search engines' strict endpoints */
        const val SAFE_GOOGLE = "forcesafesearch.google.com"
        const val SAFE_YOUTUBE = "restrict.youtube.com"
        const val SAFE_BING = "strict.bing.com"
        const val SAFE_DUCKDUCKGO = "safe.duckduckgo.com"

        private val GOOGLE = Regex(
            "^(www\\.)?google\\.(com|[a-z]{2}|co\\.[a-z]{2}|com\\.[a-z]{2})$",
        )
        private val YOUTUBE = setOf(
            "youtube.com", "www.youtube.com", "m.youtube.com",
            "youtubei.googleapis.com", "youtube.googleapis.com",
            "www.youtube-nocookie.com",
        )
        private val BING = setOf("bing.com", "www.bing.com")
        private val DUCKDUCKGO = setOf(
            "duckduckgo.com", "www.duckduckgo.com",
            "start.duckduckgo.com", "html.duckduckgo.com",
        )

        /** lowercase, strip a scheme or a path, a leading "*." and a trailing dot */
        fun canonical(entry: String): String? {
            var n = entry.trim().lowercase()
            val scheme = n.indexOf("://")
            if (scheme != -1) n = n.substring(scheme + 3)
            n = n.substringBefore('/').substringBefore('?')
                .substringAfter("*.").trimEnd('.')
            // a port, but not the ":" inside an ipv6 literal
            if (':' in n && '[' !in n) n = n.substringBefore(':')
            // 253 chars is the longest textual dns name; null tells callers there is no usable
            // name.
            return n.takeIf { it.isNotEmpty() && it.length <= 253 }
        }

        // drops the leftmost label each round: "x.ads.example.com" tries itself,
        // "ads.example.com", "example.com", then "com", and gives false after the last label.
        fun matches(name: String, set: Set<String>): Boolean {
            if (set.isEmpty()) return false
            var n = name
            while (true) {
                if (n in set) return true
                val dot = n.indexOf('.')
                if (dot < 0) return false
                n = n.substring(dot + 1)
            }
        }

        // exact names only, no parent walk, so "music.youtube.com" gets null; youtube is checked
        // before google.
        fun safeTarget(name: String): String? = when {
            name in YOUTUBE -> SAFE_YOUTUBE
            name.matches(GOOGLE) -> SAFE_GOOGLE
            name in BING -> SAFE_BING
            name in DUCKDUCKGO -> SAFE_DUCKDUCKGO
            else -> null
        }
    }
}
