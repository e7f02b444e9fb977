/*
 * Turns a JSON protection policy into device-owner actions and a report with one row per control.
 * apply reads the level, hardening, apps, DNS, browser and hold settings, pushes one row per
 * control into a Report, then stores the report, version and level and starts the keeper service.
 * Preferences from Eden.store carry state between calls: restriction keys and suspended packages
 * Eden itself set, pinned and held packages, the hold baseline and the last policy, so later runs
 * undo only what Eden added. sweep and onPackageAdded re-run just the app rules against the stored
 * policy. Without device owner, each step only writes rows saying setup is needed.
 */
package com.zenvivik.sensing

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Applies a protection policy and produces a report of what each control actually did.
 *
 * User restrictions Eden sets are recorded, so only those are cleared again.
 */
object EdenProtector {
    /**
     * Raw policy JSON that sweep and policy() read back; it is written before the app rules run.
     */
    private const val K_POLICY = "prot_policy"
    /**
     * The serialized report returned by lastReport when an older policy arrives.
     */
    private const val K_REPORT = "prot_report"
    /**
     * Written here only once, as true, at the end of every full apply.
     */
    const val K_ACTIVE = "prot_active"
    /**
     * Read with a default of -1, so a first policy without a version (treated as 0) is never seen
     * as older.
     */
    private const val K_VERSION = "prot_version"
    private const val K_LEVEL = "prot_level"
    /**
     * Restriction keys Eden added and confirmed by reading back; only these are ever cleared.
     */
    private const val K_RESTRICTIONS = "prot_restrictions_by_eden"
    /**
     * Packages Eden managed to suspend, fed back to the next plan as what was suspended before.
     */
    private const val K_SUSPENDED = "prot_suspended_by_eden"
    /**
     * Names installed when hold_new was first seen on; removed again when hold_new is off.
     */
    private const val K_BASELINE = "prot_hold_baseline"
    /**
     * Passed as a flag into HardeningPlan.plan and defaults to false when absent.
     */
    const val K_DEBUG_LOCKOUT = "prot_debug_lockout"

    /**
     * Apply. Synchronized so two runs can never decide the same thing at once and
     * disagree about it.
     */
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
    @Synchronized
    fun apply(c: Context, policy: JSONObject): JSONObject {
        val prefs = Eden.store(c)
        // A missing version counts as 0. Example: stored 5 and incoming 3 returns the last report;
        // if none is stored or it fails to parse, version 3 is applied and overwrites 5. An equal
        // version is applied again.
        val version = policy.optLong("version", 0L)
        val current = prefs.getLong(K_VERSION, -1L)
        // An older policy than the one already applied: answer with the last report if there is one.
        if (version < current) lastReport(c)?.let { return it }

        // Owner state is read once here and passed to every step, so all rows in one report agree.
        val owner = Owner.isOwner(c)
        val report = Report(version)
        val level = policy.optString("level", "standard")

        // Lacking device owner is only a setup need above the standard level.
        if (owner) report.push("device_owner", "on", "") else if (level == "standard") report.push("device_owner","off","Optional for Standard") else report.push("device_owner", "needs_setup", "Open the Device Owner guide in Keeper\u2019s permissions.")

        val lockdown = level == "lockdown"
        val hardening = policy.optJSONObject("hardening") ?: JSONObject()
        // Lockdown turns every switch on; strict turns a switch on unless hardening sets it false;
        // any other level turns all off. Example: strict with {"no_debugging": false} gives
        // no_debugging off and block_uninstall on.
        fun sw(key: String): Boolean =
            lockdown || (level == "strict" && hardening.optBoolean(key, true))

        // Runs before the hardening plan and reports under a hardening.* id, whether or not Eden
        // is owner.
        applyUninstallBlock(c, report, owner, sw("block_uninstall"))

        // Every known switch gets an answer; the plan also weighs the SDK level, whether the app
        // is debuggable and the stored lockout flag, and returns items with wanted, skipped and
        // restriction keys.
        val answered = HardeningPlan.SWITCHES.associateWith { sw(it) }
        val plan = HardeningPlan.plan(
            answered,
            Build.VERSION.SDK_INT,
            Eden.debuggable(c),
            prefs.getBoolean(K_DEBUG_LOCKOUT, false),
        )

        // Copied into a mutable set so it can be edited and stored again.
        val previous = (prefs.getStringSet(K_RESTRICTIONS, emptySet()) ?: emptySet()).toMutableSet()
        if (owner) {
            // Release the restrictions Eden set that are no longer wanted.
            for (key in HardeningPlan.toClear(previous, HardeningPlan.wantedKeys(plan))) {
                // A key whose clear fails stays recorded, so the next apply tries it again.
                if (Owner.clearRestriction(c, key)) previous.remove(key)
            }
            // Each plan item produces exactly one hardening.<switch> row.
            for (item in plan) {
                val id = "hardening.${item.switch}"
                when {
                    !item.wanted -> report.push(id, "off")
                    item.skipped != null -> report.push(id, "unsupported", item.skipped)
                    // Reached only for a wanted, supported no_debugging item, because the branches
                    // above win first.
                    item.switch == "no_debugging" && DebugWindow.active(c) ->
                        // An open window: respected, and the report says so plainly.
                        report.push(id, "off", "Temporarily allowed by the household creator")
                    else -> {
                        // Write each, then read it back; the verify is what keeps the
                        // report truthful.
                        val missing = item.keys.filter { key ->
                            val wrote = Owner.addRestriction(c, key) && Owner.hasRestriction(c, key)
                            // The filter has a side effect: confirmed keys are recorded, and the
                            // keys that failed to write or read back are what it returns.
                            if (wrote) previous.add(key)
                            !wrote
                        }
                        // Example: keys a and b where b does not read back gives a failed row
                        // naming b, while a stays set and recorded.
                        if (missing.isEmpty()) report.push(id, "on", item.keys.joinToString(","))
                        else report.push(id, "failed", "Android refused " + missing.joinToString(","))
                    }
                }
            }
            // Saved after both clearing and adding, so the set reflects both loops.
            prefs.edit().putStringSet(K_RESTRICTIONS, previous).apply()
        } else {
            // Without owner nothing is cleared or added and the recorded set is left untouched.
            for (item in plan) report.push("hardening.${item.switch}", if (item.wanted) "needs_setup" else "off", if (item.wanted) "needs device owner" else "")
        }

        // ── Single-user ───────────────────────────────────────────────────────
        singleUser(c, report, owner)

        // ── Apps ──────────────────────────────────────────────────────────────
        val apps = policy.optJSONObject("apps")
        // A missing apps object or array gives empty sets; blank entries are dropped by strings.
        val protect = strings(apps?.optJSONArray("protected")).toSet()
        val blocked = strings(apps?.optJSONArray("blocked")).toSet()
        // Protected, blocked and essential packages; browser restrictions are cleared for these.
        val managed = protect + blocked + protectedPackages(c)
        // The same set is used below to strip browser restrictions from these packages.
        prefs.edit().putStringSet("apps_private", managed).apply()

        // ── DNS and browser policy ────────────────────────────────────────────
        applyDns(c, report, owner, policy.optJSONObject("dns"), policy.optJSONObject("hardening"))

        val browsers = policy.optJSONObject("browsers") ?: JSONObject()
        // Missing browser flags read as false.
        val blockPrivate = browsers.optBoolean("block_private")
        val safeSearch = browsers.optBoolean("safe_search")
        val noBrowserDns = browsers.optBoolean("disable_browser_dns")
        if (owner) {
            val refused = ArrayList<String>()
            // Each config map becomes a Bundle: Booleans and Ints keep their type and every other
            // value is stored as its string.
            for ((pkg, config) in BrowserPolicy.configs(blockPrivate, safeSearch, noBrowserDns)) {
                var bundle = Bundle()
                for ((key, value) in config) {
                    when (value) {
                        is Boolean -> bundle.putBoolean(key, value)
                        is Int -> bundle.putInt(key, value)
                        else -> bundle.putString(key, value.toString())
                    }
                }
                // Any throw, including from getting the manager or admin, marks only that package
                // refused and the loop goes on.
                val failure = runCatching {
                    val dpm = Owner.dpm(c)
                    val admin = Owner.admin(c)
                    // Managed packages get their restrictions cleared instead.
                    if (pkg in managed) bundle = Bundle()
                    dpm.setApplicationRestrictions(admin, pkg, bundle)
                }.exceptionOrNull()
                if (failure != null) refused.add(pkg)
            }
            // One outcome covers all three rows: a single refused package marks every enabled
            // browser row failed.
            val detail = if (refused.isEmpty()) "Chrome (all channels), Edge, Brave"
                else "refused for " + refused.joinToString(",")
            val state = if (refused.isEmpty()) "on" else "failed"
            // Detail appears only when the control is on.
            report.push("browser.block_private", if (blockPrivate) state else "off", if (!blockPrivate) "" else detail)
            report.push("browser.safe_search", if (safeSearch) state else "off",
                if (safeSearch) "Chrome (all channels): SafeSearch, SafeSites, YouTube strict" else "")
            report.push("browser.disable_browser_dns", if (!noBrowserDns) "off" else state,
                if (noBrowserDns) "Chrome (all channels): DnsOverHttpsMode off" else "")
        } else {
            // Without owner, each enabled browser control is a setup need and nothing is sent.
            val msg = if (blockPrivate) "managed browser policy needs device owner" else ""
            report.push("browser.block_private", if (blockPrivate) "needs_setup" else "off", msg)
            report.push("browser.safe_search", if (safeSearch) "needs_setup" else "off",
                if (safeSearch) "managed browser policy needs device owner" else "")
            report.push("browser.disable_browser_dns", if (noBrowserDns) "needs_setup" else "off",
                if (noBrowserDns) "managed browser policy needs device owner" else "")
        }

        // Re-read with empty defaults, so the app step always gets non-null rules.
        val appRules = policy.optJSONObject("apps") ?: JSONObject()
        val browsersPolicy = policy.optJSONObject("browsers") ?: JSONObject()
        val unmanagedBrowsers = browsersPolicy.optBoolean("block_unmanaged_browsers")

        // Stored before the apps are applied, so a later sweep reconciles against this policy.
        prefs.edit().putString(K_POLICY, policy.toString()).apply()
        // A real report is passed here; sweep passes null and writes no rows.
        applyApps(c, report, owner, appRules, unmanagedBrowsers)

        // ── Hold when blinded ─────────────────────────────────────────────────
        val hold = policy.optBoolean("hold_when_blind")
        // Only reported here; the detail depends on whether Eden is owner.
        report.push("hold_when_blind", if (hold) "on" else "off",
            if (!hold) "" else if (owner) "a lock-task hold that keeps calls and notifications" else "a cover only (without device owner a determined person can get around it)")

        // ── Self-defence ──────────────────────────────────────────────────────
        val secure = owner && TamperWatch.canWriteSecure(c)
        // On needs both owner and permission to write secure settings; otherwise the detail names
        // the adb grant command.
        report.push("tamper.accessibility_reenable",
            if (secure) "on" else "needs_setup",
            if (secure) "re-enabled through Settings.Secure and reported"
            else if (!owner) "needs device owner and ${adbSecureCommand(c)}"
            else adbSecureCommand(c))
        // Always reported on, whatever the owner state.
        report.push("tamper.watch", "on", "debugging, clock, accessibility, boot gap, safe boot, uninstall attempts")

        // ── Factory reset protection: not deployed ────────────────────────────
        report.push("frp", "off", "factory reset protection is left off by default (docs/ANDROID.md)")

        // Added only for lockdown, after all other rows.
        if (lockdown) report.push("lockdown.hardening_all_on", if (owner) "on" else "needs_setup", if (owner) "every hardening switch forced on" else "needs device owner")

        // Serialized once; the same object is stored and returned.
        val json = report.json()
        // The level is stored as given, and status reads it later to decide whether owner setup is
        // needed.
        prefs.edit()
            .putLong(K_VERSION, version)
            .putString(K_LEVEL, level)
            .putString(K_REPORT, json.toString())
            .putBoolean(K_ACTIVE, true)
            .apply()
        // Start the keeper service; a failure here does not fail the apply.
        try {
            // Any failure starting the service is swallowed so the report is still returned.
            EdenKeeperService.start(c, "protection")
        } catch (_: Throwable) {
        }
        return json
    }

    /** Collects one row per control: an id, a state and an optional detail. */
    class Report(val version: Long) {
        /**
         * Rows keep push order; push only appends and never merges a repeated id.
         */
        val items = JSONArray()
        fun push(id: String, state: String, detail: String = "") {
            // The detail key is left out when the detail is empty.
            items.put(JSONObject().put("id", id).put("state", state)
                .also { if (detail.isNotEmpty()) it.put("detail", detail) })
        }
        @Throws(org.json.JSONException::class)
        fun json(): JSONObject = JSONObject().put("version", version).put("items", items)
    }

    /**
     * Suspends blocked apps, holds new ones, and blocks uninstalling the exempt ones.
     * Needs device owner; without it only the report rows are written.
     */
    @Synchronized
    private fun applyApps(ctx: Context, report: Report?, owner: Boolean, apps: JSONObject, unmanagedBrowsers: Boolean) {
        // report is null when called from sweep, so every row push is optional.
        val prefs = Eden.store(ctx)
        val exempt = AppAccess.exempt(ctx)
        // With unmanaged browsers blocked, each listed browser not approved is blocked unless
        // exempt. Example: UNMANAGED {x, y}, approved [y], nothing exempt adds x.
        val unmanaged = if (unmanagedBrowsers)
            BrowserPolicy.UNMANAGED - strings(apps.optJSONArray("approved")).toSet()
        else emptyList()
        // A list, so a package in both sources can appear twice.
        val blocked = strings(apps.optJSONArray("blocked")) + (unmanaged - exempt)
        val holdNew = apps.optBoolean("hold_new")
        val approved = strings(apps.optJSONArray("approved"))
        // Without owner, return before any stored package set is read or changed.
        if (!owner) {
            if (exempt.isNotEmpty()) report?.push("apps.protected", "needs_setup", "Preventing removal needs Device Owner")
            report?.push("apps.blocked", if (blocked.isEmpty()) "off" else "needs_setup",
                if (blocked.isEmpty()) "" else "suspending apps needs device owner")
            report?.push("apps.hold_new", if (holdNew) "needs_setup" else "off",
                if (holdNew) "holding new apps needs device owner" else "")
            return
        }
        // If installed apps cannot be listed, return without rows or changes.
        val installed = runCatching { ctx.packageManager.getInstalledApplications(0) }.getOrNull() ?: return
        val installedNames = installed.map { it.packageName }
        // System packages are passed to the plan alongside the approved list.
        val systemApps = installed.filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0 }.map { it.packageName }

        // The apps present when holding began are never held.
        var baseline = prefs.getStringSet(K_BASELINE, null)?.toSet()
        // The baseline is taken once and kept across runs. Example: taken as {a, b}; a later
        // install c is not in it, so it can be held.
        if (holdNew && baseline == null) {
            baseline = installedNames.toSet()
            prefs.edit().putStringSet(K_BASELINE, baseline).apply()
        } else if (!holdNew && baseline != null) {
            prefs.edit().remove(K_BASELINE).apply()
            baseline = null
        }

        // Protected and exempt packages are handed to the plan as ones to keep.
        val keep = protectedPackages(ctx) + exempt
        val suspendedBefore = (prefs.getStringSet(K_SUSPENDED, emptySet()) ?: emptySet()).toSet()
        // The plan answers with the packages to hold, to suspend and to unsuspend.
        val plan = AppRulesPlan.plan(installedNames, blocked, holdNew, approved + systemApps, baseline, keep, suspendedBefore)

        val dpm = Owner.dpm(ctx)
        val admin = Owner.admin(ctx)
        // Packages whose uninstall block Eden confirmed on an earlier run.
        val pinned = LinkedHashSet(prefs.getStringSet("apps_pinned", emptySet()) ?: emptySet())
        val installedSet = installedNames.toSet()
        val wantPinned = LinkedHashSet(exempt)
        // Both sets are narrowed to installed packages, so removed apps drop out.
        wantPinned.retainAll(installedSet)
        pinned.retainAll(installedSet)
        // The union is a new set, so pinned can change inside the loop; exempt packages get
        // blocked and formerly pinned ones get unblocked.
        for (pkg in pinned + wantPinned) {
            val want = pkg in wantPinned
            try {
                // Writes only when the state differs, then trusts the read-back; a throw leaves
                // that package's pinned entry as it was.
                if (dpm.isUninstallBlocked(admin, pkg) != want) dpm.setUninstallBlocked(admin, pkg, want)
                if (dpm.isUninstallBlocked(admin, pkg)) {
                    pinned.add(pkg)
                    continue
                }
                pinned.remove(pkg)
            } catch (_: Throwable) {
            }
        }
        prefs.edit().putStringSet("apps_pinned", pinned).putStringSet("apps_held", plan.held).apply()
        // Failed when the confirmed set differs from the wanted one, for example an unblock that
        // did not take.
        report?.push("apps.protected",
            if (wantPinned != pinned) "failed" else if (wantPinned.isEmpty()) "off" else "on")

        // setPackagesSuspended answers with the packages it refused; a throw refuses them all.
        val suspended = LinkedHashSet(suspendedBefore)
        // Example: suspend [a, b] with b refused adds only a; a throw refuses both.
        val refused = runCatching {
            if (plan.suspend.isEmpty()) emptyArray<String>()
            else dpm.setPackagesSuspended(admin, plan.suspend.toTypedArray(), true)
        }.getOrElse { plan.suspend.toTypedArray() }.toSet()
        suspended.addAll(plan.suspend - refused)
        // Packages refused on unsuspend stay in the suspended set.
        val refusedUnsuspend = runCatching {
            if (plan.unsuspend.isEmpty()) emptyArray<String>()
            else dpm.setPackagesSuspended(admin, plan.unsuspend.toTypedArray(), false)
        }.getOrElse { plan.unsuspend.toTypedArray() }.toSet()
        suspended.removeAll(plan.unsuspend - refusedUnsuspend)
        prefs.edit().putStringSet(K_SUSPENDED, suspended).apply()

        if (report != null) {
            // Counts blocked entries that are now recorded as suspended.
            val suspendedBlocked = blocked.filter { it in suspended }
            // Judged only by refused suspensions, not by refused unsuspensions.
            report.push("apps.blocked",
                if (blocked.isEmpty()) "off" else if (refused.isEmpty()) "on" else "failed",
                if (blocked.isEmpty()) ""
                else if (refused.isEmpty()) "${suspendedBlocked.size} installed app(s) suspended"
                else "Android refused " + refused.joinToString(","))
            report.push("apps.hold_new", if (holdNew) "on" else "off",
                if (holdNew) "${plan.held.size} app(s) waiting for approval" else "")
        }
    }

    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
    private fun applyDns(ctx: Context, report: Report, owner: Boolean, dns: JSONObject?, hardening: JSONObject?) {
        // When disabled, rules are cleared and the always-on slot is given back before the single
        // row is written.
        val rules = DnsRules.fromJson(dns)
        if (!rules.enabled) {
            DnsFilter.setRules(ctx, null)
            DnsFilter.giveSlot(ctx)
            report.push("dns_filter", "off")
            return
        }
        DnsFilter.setRules(ctx, rules)
        // The always-on slot is only attempted as owner.
        val slot = owner && DnsFilter.takeSlot(ctx)
        // Running needs the person's VPN consent and a successful kick.
        val running = DnsFilter.consented(ctx) && DnsFilter.kick(ctx)
        // Owner with slot but not running falls to the last branch. Owner without slot fails even
        // if running.
        when {
            owner && slot && running -> report.push("dns_filter", "on", "VPN DNS filter, always-on")
            owner && !slot -> report.push("dns_filter", "failed", "Android refused the always-on VPN")
            running -> report.push("dns_filter", "on", "VPN DNS filter (without device owner the person can turn it off)")
            else -> report.push("dns_filter", "needs_setup", "allow Eden's VPN (sensor.request vpn)")
        }
        // Owner without slot is failed; without owner it is a setup need.
        report.push("dns_filter.always_on", if (slot) "on" else if (owner) "failed" else "needs_setup",
            if (slot || owner) "" else "needs device owner")
        report.push("dns_filter.lockdown", "unsupported",
            "a DNS-only tunnel under lockdown would cut all non-DNS traffic; no_config_vpn locks the VPN slot instead")
        // Missing hardening or a missing no_config_vpn key counts as locked.
        val slotLocked = owner && (hardening?.optBoolean("no_config_vpn", true) ?: true)
        if (!slotLocked) {
            report.push("dns_filter.locked", if (owner) "off" else "needs_setup", "the person can choose another VPN")
        }
        // Android 10 is SDK 29. Only an answer of 0 counts as success; a throw becomes -1.
        if (owner && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val answer = runCatching {
                Owner.dpm(ctx).setGlobalPrivateDnsModeOpportunistic(Owner.admin(ctx))
            }.getOrDefault(-1)
            report.push("dns_filter.private_dns", if (answer == 0) "on" else "failed",
                if (answer == 0) "Private DNS forced to automatic" else "Android answered $answer")
        } else {
            report.push("dns_filter.private_dns", if (!owner) "needs_setup" else "unsupported",
                if (owner) "before Android 10" else "needs device owner")
        }
        report.push("dns_filter.safe_search", if (rules.safeSearch) "on" else "off")
        report.push("dns_filter.block_encrypted_dns", if (rules.blockEncrypted) "on" else "off",
            if (rules.blockEncrypted) "${DnsRules.ENCRYPTED_DNS.size} resolvers and the Firefox canary" else "")
        // The lists row appears only when some domain list is non-empty.
        if (rules.blockDomains.isNotEmpty() || rules.allowDomains.isNotEmpty()) {
            report.push("dns_filter.lists", "on",
                "${rules.blockDomains.size} blocked, ${rules.allowDomains.size} allowed")
        }
        if (rules.categories.isEmpty()) {
            report.push("dns_filter.categories", "off")
        } else {
            // Positive: categories loaded; zero: no domain database; negative: no native lookup.
            val loaded = EdenNative.setCategories(ctx, JSONArray(rules.categories).toString())
            when {
                loaded > 0 -> report.push("dns_filter.categories", "on", rules.categories.joinToString(","))
                loaded == 0 -> report.push("dns_filter.categories", "needs_setup",
                    "the domain database (eden-domains.edb) is not on this device yet")
                else -> report.push("dns_filter.categories", "failed", "the native category lookup is not available")
            }
        }
    }

    /**
     * With on false this also unblocks uninstall and, on SDK 30 and above, empties the
     * user-control list.
     */
    private fun applyUninstallBlock(ctx: Context, report: Report, owner: Boolean, on: Boolean) {
        if (!owner) {
            report.push("hardening.block_uninstall", if (on) "needs_setup" else "off", if (on) "needs device owner (a device admin can only be deactivated first)" else "")
            return
        }
        val dpm = Owner.dpm(ctx)
        val admin = Owner.admin(ctx)
        runCatching {
            dpm.setUninstallBlocked(admin, ctx.packageName, on)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Also disables force stop and clear data.
                dpm.setUserControlDisabledPackages(admin, if (on) listOf(ctx.packageName) else emptyList())
            }
        }.onFailure {
            // Any throw ends here with a failed row carrying the exception message.
            report.push("hardening.block_uninstall", "failed", "Android refused: ${it.message}")
            return
        }
        // A throw on read-back counts as not blocked.
        val readBack = runCatching { dpm.isUninstallBlocked(admin, ctx.packageName) }.getOrDefault(false)
        // When off, the row is off whatever the read-back says.
        if (!on) report.push("hardening.block_uninstall", "off")
        else if (readBack) report.push("hardening.block_uninstall", "on", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) "uninstall blocked; force stop and clear data disabled" else "uninstall blocked")
        else report.push("hardening.block_uninstall", "failed", "uninstall block did not read back")
    }

    /**
     * Reports whether this is the only Android user with no profiles. Secondary
     * users can only be counted as device owner.
     */
    private fun singleUser(ctx: Context, report: Report, owner: Boolean) {
        val um = ctx.getSystemService(UserManager::class.java)
        // Example: two entries in userProfiles gives one profile; a throw counts none.
        val profiles = runCatching { um.userProfiles.size - 1 }.getOrDefault(0) // minus the current user
        // Secondary users are counted only as owner on SDK 28 and above; otherwise zero.
        val secondary = if (owner && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            runCatching { Owner.dpm(ctx).getSecondaryUsers(Owner.admin(ctx)).size }.getOrDefault(0)
        else 0
        // Any extra user or profile makes the row failed.
        val others = secondary + profiles
        report.push(
            "users.single",
            if (others == 0) "on" else "failed",
            if (others == 0) "one Android user, no profiles"
            else "$secondary other user(s) and $profiles profile(s) exist; remove them in Settings"
        )
    }

    private fun strings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        // Null entries and blank strings are dropped. Example: ["a", "", " ", "b"] gives [a, b].
        return (0 until arr.length()).mapNotNull { arr.optString(it, null)?.takeIf { s -> s.isNotBlank() } }
    }

    /** The adb command that makes Eden the device owner. */
    fun adbOwnerCommand(c: Context): String =
        "adb shell dpm set-device-owner ${Provisioning.component(c.packageName)}"

    /** The adb command that lets Eden write secure settings. */
    fun adbSecureCommand(c: Context): String =
        "adb shell pm grant ${c.packageName} android.permission.WRITE_SECURE_SETTINGS"

    /** The report of the last applied policy, or null if there is none. */
    fun lastReport(c: Context): JSONObject? {
        val prefs = Eden.store(c)
        // Missing or unparseable stored reports both give null.
        val raw = prefs.getString(K_REPORT, null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /** Whether Eden itself set the debugging restriction. */
    fun managesDebugging(c: Context): Boolean {
        val prefs = Eden.store(c)
        // Reads the recorded set Eden wrote, not the live restriction.
        return (prefs.getStringSet(K_RESTRICTIONS, emptySet()) ?: emptySet()).contains("no_debugging_features")
    }

    fun onPackageAdded(c: Context, pkg: String) {
        // Installing an exempt package kicks the DNS filter when rules are set; the sweep runs for
        // every package.
        if (pkg in AppAccess.exempt(c)) {
            if (DnsFilter.rules(c) != null) DnsFilter.kick(c)
        }
        sweep(c)
    }

    /** Forgets a removed package in every stored package set. */
    fun onPackageRemoved(c: Context, pkg: String) {
        val prefs = Eden.store(c)
        val editor = prefs.edit()
        // Absent sets are skipped; a package dropped from the baseline no longer counts as present
        // when holding began.
        for (key in listOf(K_BASELINE, K_SUSPENDED, "apps_held", "apps_pinned")) {
            val set = prefs.getStringSet(key, null) ?: continue
            editor.putStringSet(key, set - pkg)
        }
        editor.apply()
    }

    /** Status of the protection, read fresh each time. */
    @Throws(org.json.JSONException::class)
    fun status(c: Context): JSONObject {
        val owner = Owner.isOwner(c)
        val admin = Owner.isAdmin(c)
        val needs = JSONArray()
        val prefs = Eden.store(c)
        // A missing level counts as standard, so no owner hint appears before the first apply.
        if (!owner && prefs.getString(K_LEVEL, "standard") != "standard") {
            needs.put("Follow the Device Owner guide in Keeper\u2019s permissions for Strict or Lockdown.")
        }
        if (!TamperWatch.accessibilityEnabled(c)) needs.put("Turn on Eden's accessibility service (Settings > Accessibility > Eden Keeper sensing)")
        // Only owners get the secure-settings hint, since without owner that permission alone is
        // not enough.
        if (owner && !TamperWatch.canWriteSecure(c)) needs.put("Let Eden turn its accessibility back on: ${adbSecureCommand(c)}")
        if (!owner && !Overlay.canDraw(c)) needs.put("Allow Eden to display over other apps")
        return JSONObject()
            .put("present", owner || admin)
            .put("kind", when {
                // Owner is checked before admin, so an owner is never reported as only an admin.
                owner -> "device owner"
                admin -> "device admin"
                else -> "not installed"
            })
            .put("version", Owner.versionName(c))
            .put("tier", EdenEnforcer.tier(c))
            .put("policy_version", prefs.getLong(K_VERSION, 0L).coerceAtLeast(0L))
            .put("level", prefs.getString(K_LEVEL, "standard"))
            .put("needs", needs)
    }

    /** Re-applies the stored policy's app rules; only as device owner. */
    fun sweep(c: Context) {
        // The stored policy is checked before owner state; either missing means nothing happens.
        val policy = policy(c) ?: return
        if (!Owner.isOwner(c)) return
        val appRules = policy.optJSONObject("apps") ?: JSONObject()
        // A missing browsers object or flag counts as false.
        val unmanagedBrowsers = policy.optJSONObject("browsers")?.optBoolean("block_unmanaged_browsers") == true
        applyApps(c, null, owner = true, appRules, unmanagedBrowsers)
    }

    fun policy(c: Context): JSONObject? {
        val prefs = Eden.store(c)
        val raw = prefs.getString(K_POLICY, null) ?: return null
        // Unparseable stored JSON is treated as no policy.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /**
     * Packages that are never suspended or held: Eden itself, the essentials, the
     * home app, the keyboard and the core system packages.
     */
    fun protectedPackages(c: Context): Set<String> = HashSet<String>().apply {
        // Eden's own package is always kept, whatever the policy says.
        add(c.packageName)
        addAll(LockPlan.essentials(Essentials.resolve(c)))
        Owner.homePackage(c)?.let { add(it) }
        // The setting holds a component as package/class, and only the package part is kept; a
        // missing setting adds an empty name.
        add(Settings.Secure.getString(c.contentResolver, "default_input_method")
            ?.substringBefore('/') ?: "")
        // A fixed set of core system, settings, installer, store and phone packages.
        addAll(listOf(
            "com.android.tv.settings",
            "com.android.settings",
            "com.android.systemui",
            "android",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.vending",
            "com.google.android.gms",
            "com.android.phone",
        ))
    }
}
