/*
 * Which apps Eden leaves alone: the exempt ones the policy protects, and whether the app in front
 * is one of the private set EdenProtector stores under "apps_private".
 */
package com.zenvivik.sensing

import android.content.Context

object AppAccess {
    /** The stored policy's apps.protected packages: never filtered, suspended or nudged. */
    fun exempt(c: Context): Set<String> {
        val arr = EdenProtector.policy(c)?.optJSONObject("apps")?.optJSONArray("protected") ?: return emptySet()
        return (0 until arr.length()).mapNotNull { arr.optString(it, null)?.takeIf { s -> s.isNotBlank() } }.toSet()
    }

    /** Whether the app in front is one EdenProtector stored as private. */
    fun privateFront(c: Context): Boolean {
        val front = EdenAccessibilityService.frontPackage() ?: return false
        return front in (Eden.store(c).getStringSet("apps_private", emptySet()) ?: emptySet())
    }
}
