/*
 * Weighs the hardening switches EdenProtector answers into restriction keys: which are wanted,
 * which this device or build cannot take, and which keys Eden set before and must clear again.
 */
package com.zenvivik.sensing

object HardeningPlan {
    /** One switch: whether it is wanted, why it is skipped (null when not) and its restriction keys. */
    data class Item(val switch: String, val wanted: Boolean, val skipped: String?, val keys: List<String>)

    /** The switches EdenProtector answers; block_uninstall is handled apart. */
    val SWITCHES = listOf(
        "no_debugging", "no_config_vpn", "no_factory_reset", "no_safe_boot",
        "no_add_users", "no_install_unknown", "no_config_date_time",
    )

    private fun keys(switch: String, sdk: Int): List<String> = when (switch) {
        "no_debugging" -> listOf("no_debugging_features")
        "no_add_users" -> listOf("no_add_user", "no_add_managed_profile")
        // The device-wide variant exists from Android 10 (SDK 29).
        "no_install_unknown" -> listOf("no_install_unknown_sources") +
            (if (sdk >= 29) listOf("no_install_unknown_sources_globally") else emptyList())
        else -> listOf(switch)
    }

    /**
     * A debuggable build keeps debugging unless the lockout flag is set, so a developer is never
     * shut out of the device they are building on.
     */
    fun plan(answered: Map<String, Boolean>, sdk: Int, debuggable: Boolean, lockout: Boolean): List<Item> =
        SWITCHES.map { switch ->
            val wanted = answered[switch] == true
            val skipped = if (wanted && switch == "no_debugging" && debuggable && !lockout)
                "debuggable build keeps USB debugging (${EdenProtector.K_DEBUG_LOCKOUT} unset)" else null
            Item(switch, wanted, skipped, keys(switch, sdk))
        }

    /** The keys set in force by this plan: wanted and not skipped. */
    fun wantedKeys(plan: List<Item>): Set<String> =
        plan.filter { it.wanted && it.skipped == null }.flatMap { it.keys }.toSet()

    /** Keys Eden set before that the plan no longer wants. */
    fun toClear(previous: Set<String>, wanted: Set<String>): List<String> = (previous - wanted).toList()
}
