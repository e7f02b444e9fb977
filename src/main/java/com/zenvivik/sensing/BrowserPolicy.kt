/*
 * Managed-configuration bundles for the browsers that take policy, and the browsers that take none.
 */
package com.zenvivik.sensing

object BrowserPolicy {
    private val CHROME = listOf("com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary")
    private const val EDGE = "com.microsoft.emmx"
    private const val BRAVE = "com.brave.browser"

    /** Browsers that read no managed configuration, so a policy cannot reach them. */
    val UNMANAGED = setOf(
        "org.mozilla.firefox", "org.mozilla.firefox_beta", "org.mozilla.focus", "com.opera.browser",
        "com.opera.mini.native", "com.UCMobile.intl", "com.duckduckgo.mobile.android", "com.kiwibrowser.browser",
    )

    /**
     * One map per managed browser; every browser is listed even with all flags off, so an empty map
     * clears what an earlier policy set.
     */
    fun configs(blockPrivate: Boolean, safeSearch: Boolean, noBrowserDns: Boolean): Map<String, Map<String, Any>> {
        val chrome = HashMap<String, Any>()
        // 1 means incognito is unavailable.
        if (blockPrivate) chrome["IncognitoModeAvailability"] = 1
        if (safeSearch) {
            chrome["ForceGoogleSafeSearch"] = true
            chrome["SafeSitesFilterBehavior"] = 1
            // 2 is strict restricted mode.
            chrome["ForceYouTubeRestrict"] = 2
        }
        if (noBrowserDns) chrome["DnsOverHttpsMode"] = "off"
        val out = LinkedHashMap<String, Map<String, Any>>()
        for (pkg in CHROME) out[pkg] = chrome
        out[EDGE] = if (blockPrivate) mapOf("InPrivateModeAvailability" to 1) else emptyMap()
        out[BRAVE] = if (blockPrivate) mapOf("IncognitoModeAvailability" to 1) else emptyMap()
        return out
    }
}
