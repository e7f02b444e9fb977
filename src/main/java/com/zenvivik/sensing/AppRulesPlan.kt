/*
 * Stateless set arithmetic: plan turns the installed list, block list and hold inputs into three
 * sets, and holdOnInstall applies the same hold test to one package, so the two agree on what
 * counts as new.
 */
package com.zenvivik.sensing

/**
 * Set math for app rules: given the installed packages and the policy, decide which packages must
 * become suspended or unsuspended and which newly seen packages are held.
 */
internal object AppRulesPlan {

    data class Plan(val suspend: Set<String>, val unsuspend: Set<String>, val held: Set<String>)

    /**
     * Whether [pkg] should be held: holding new packages is on, a previous package list is known, and
     * the package is not in it, not approved and not protected.
     */
    fun holdOnInstall(
        pkg: String,
        suspendNew: Boolean,
        approved: Collection<String>,
        wasInstalled: Set<String>?,
        protected: Set<String>,
    ) = suspendNew && wasInstalled != null && pkg !in wasInstalled && pkg !in approved && pkg !in protected

    /**
     * Installed, unprotected [blocked] packages plus held new packages are wanted suspended. Those not yet
     * in [suspendedByEden] are suspended; packages in [suspendedByEden] that are no longer wanted are
     * unsuspended.
     */
    fun plan(
        installed: Collection<String>,
        blocked: Collection<String>,
        suspendNew: Boolean,
        approved: Collection<String>,
        wasInstalled: Set<String>?,
        protected: Set<String>,
        suspendedByEden: Set<String>,
    ): Plan {
        val installedSet = installed.toSet()
        // Blocked names that are not installed or are protected are dropped, so a removed app is
        // never wanted suspended.
        val blockedSet = blocked.filter { it in installedSet && it !in protected }.toSet()
        // Installed packages missing from the previous list that are neither approved nor protected.
        val held = if (suspendNew && wasInstalled != null) {
            installedSet.filter { it !in wasInstalled && it !in approved && it !in protected }.toSet()
        } else {
            // With holding off or no previous list, nothing is held, since every installed package
            // would otherwise look new.
            emptySet()
        }
        val wanted = blockedSet + held
        val suspend = wanted - suspendedByEden
        // For example, suspendedByEden {a, b} and wanted {b, c} give suspend {c} and unsuspend
        // {a}; b is left as is.
        val unsuspend = suspendedByEden.filter { it !in wanted }.toSet()
        return Plan(suspend, unsuspend, held)
    }
}
