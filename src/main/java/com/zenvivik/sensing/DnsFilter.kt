/*
 * The DNS filter's state outside its service: the stored rules, the always-on VPN slot held as
 * device owner, the person's VPN consent, and starting DnsFilterService to reload or stop.
 */
package com.zenvivik.sensing

import android.content.Context
import android.content.Intent
import android.net.VpnService
import org.json.JSONObject

object DnsFilter {
    private const val K_RULES = "dns_rules"

    /** Whether DnsFilterService has its tunnel up; only the service sets it. */
    @Volatile
    internal var up = false

    fun rules(c: Context): DnsRules? {
        val raw = Eden.store(c).getString(K_RULES, null) ?: return null
        return runCatching { DnsRules.fromJson(JSONObject(raw)) }.getOrNull()
    }

    fun setRules(c: Context, rules: DnsRules?) {
        val edit = Eden.store(c).edit()
        if (rules == null) edit.remove(K_RULES) else edit.putString(K_RULES, rules.toJson().toString())
        edit.apply()
    }

    /** Makes Eden the always-on VPN, as owner; true once it reads back. */
    fun takeSlot(c: Context): Boolean = Owner.isOwner(c) && runCatching {
        Owner.dpm(c).setAlwaysOnVpnPackage(Owner.admin(c), c.packageName, false)
        Owner.dpm(c).getAlwaysOnVpnPackage(Owner.admin(c)) == c.packageName
    }.getOrDefault(false)

    /** Gives the always-on slot back when Eden holds it, and stops the filter. */
    fun giveSlot(c: Context) {
        runCatching {
            if (Owner.isOwner(c) && Owner.dpm(c).getAlwaysOnVpnPackage(Owner.admin(c)) == c.packageName)
                Owner.dpm(c).setAlwaysOnVpnPackage(Owner.admin(c), null, false)
        }
        runCatching { c.startService(Intent(c, DnsFilterService::class.java).setAction(DnsFilterService.ACTION_STOP)) }
    }

    fun consented(c: Context): Boolean = runCatching { VpnService.prepare(c) == null }.getOrDefault(false)

    /** Starts the filter service so it reloads its rules. */
    fun kick(c: Context): Boolean = runCatching {
        c.startService(Intent(c, DnsFilterService::class.java).setAction(DnsFilterService.ACTION_RELOAD)) != null
    }.getOrDefault(false)
}
