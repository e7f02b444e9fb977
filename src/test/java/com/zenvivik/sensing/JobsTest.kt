/*
 * Robolectric tests that drive the sensing code through its entry points and check what the
 * shadowed system services recorded. Each test begins with Eden.init on the test application.
 * owner() makes Eden's admin receiver the device owner for tests that need owner paths, and rows
 * flattens an apply report into id-to-state pairs. The tests cover policy apply and its version
 * order, the keeper's ticks and package events, and lock task. They also cover nudges and notes,
 * the DNS filter's packet handling against a local resolver, self-update results, the debug window
 * and the owner wrappers.
 */
package com.zenvivik.sensing

import android.app.Application
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun init() = Eden.init(app)

    /**
     * Robolectric's DevicePolicyManager shadow records this admin as device owner; tests that skip
     * this call run as a plain app.
     */
    private fun owner() = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        .setDeviceOwner(ComponentName(app, EdenDeviceAdminReceiver::class.java))

    /**
     * Turns {"id":"hardening.no_config_vpn","state":"on"} into "hardening.no_config_vpn" to "on";
     * a repeated id keeps its last state.
     */
    private fun rows(report: JSONObject): Map<String, String> {
        val items = report.getJSONArray("items")
        return (0 until items.length()).associate { items.getJSONObject(it).let { r -> r.getString("id") to r.getString("state") } }
    }

    @Test fun applyAsOwnerSetsRestrictionsBrowsersDnsAndStartsKeeper() {
        owner()
        // Strict with no_debugging answered false: the level turns no_config_vpn on, while the
        // explicit false keeps debugging off.
        val policy = JSONObject("""{"version":2,"level":"strict","hardening":{"no_debugging":false},
            "apps":{"protected":["com.example.safe"]},"browsers":{"safe_search":true},
            "dns":{"enabled":true,"block_domains":["ads.example"],"block_categories":["adult"]}}""")
        val rows = rows(EdenProtector.apply(app, policy))
        assertEquals("on", rows["hardening.no_config_vpn"])
        assertEquals("off", rows["hardening.no_debugging"])
        assertTrue(app.getSystemService(android.os.UserManager::class.java).hasUserRestriction("no_config_vpn"))
        assertEquals("on", rows["browser.safe_search"])
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // The safe_search flag reaches Chrome as the ForceGoogleSafeSearch managed configuration
        // that BrowserPolicy.configs builds.
        assertTrue(dpm.getApplicationRestrictions(Owner.admin(app), "com.android.chrome").getBoolean("ForceGoogleSafeSearch"))
        assertEquals("on", rows["dns_filter.lists"])
        assertEquals("needs_setup", rows["dns_filter.categories"])
        // nextStartedService returns null once the queue is drained, which ends the sequence.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(EdenKeeperService::class.java.name in started)
        assertEquals("enforce", EdenProtector.status(app).getString("tier"))
        // Lockdown turns the switch strict left off on; a standard policy clears what Eden set.
        assertEquals("on", rows(EdenProtector.apply(app, JSONObject("""{"version":3,"level":"lockdown"}""")))["hardening.no_debugging"])
        assertEquals("off", rows(EdenProtector.apply(app, JSONObject("""{"version":4}""")))["hardening.no_config_vpn"])
        assertTrue(!app.getSystemService(android.os.UserManager::class.java).hasUserRestriction("no_config_vpn"))
    }

    /**
     * No owner() call here, so the owner and hardening rows report needs_setup.
     */
    @Test fun olderPolicyAnswersWithTheLastReportAndNonOwnerNeedsSetup() {
        val first = EdenProtector.apply(app, JSONObject("""{"version":5,"level":"strict"}"""))
        assertEquals("needs_setup", rows(first)["device_owner"])
        assertEquals("needs_setup", rows(first)["hardening.no_config_vpn"])
        // A policy without a dns section turns the filter off.
        assertEquals("off", rows(first)["dns_filter"])
        // Version 4 is below the stored 5, so apply answers with the earlier report unchanged,
        // compared as text.
        assertEquals(first.toString(), EdenProtector.apply(app, JSONObject("""{"version":4,"level":"standard"}""")).toString())
        assertEquals("not installed", EdenProtector.status(app).getString("kind"))
    }

    @Test fun keeperTicksAndHandsPackageEventsToProtector() {
        Eden.store(app).edit().putStringSet("apps_held", setOf("com.gone", "com.kept")).commit()
        // setupService runs onCreate, which registers the package receiver and runs the first tick
        // at once.
        Robolectric.setupService(EdenKeeperService::class.java)
        assertTrue(EdenKeeperService.running)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.gone")))
        // Idling the main looper delivers the broadcast; a plain removal drops com.gone from
        // apps_held.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf("com.kept"), Eden.store(app).getStringSet("apps_held", null))
        // Installing an exempt app kicks the DNS filter so its tunnel leaves the app out.
        Eden.store(app).edit().putString("prot_policy", """{"apps":{"protected":["com.new"]}}""").commit()
        // The protected list above was written straight to the store under prot_policy; the
        // enabled rules give the add a filter to reload.
        DnsFilter.setRules(app, DnsRules.fromJson(JSONObject("""{"enabled":true}""")))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.new")))
        shadowOf(Looper.getMainLooper()).idle()
        // The last service started after the add is the filter's reload.
        val kicked = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(DnsFilterService.ACTION_RELOAD, kicked.action)
        // The keeper's tick reaches the enforcer: a lapsed overlay lock ends and is polled.
        Eden.store(app).edit().putString("enf_showing", """{"kind":"lock","until_ms":1}""").commit()
        // The stored lock's until_ms of 1 lies long in the past; advancing TICK_MS (15 s) runs the
        // tick that onCreate posted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(EdenKeeperService.TICK_MS))
        assertEquals("lock_ended", EdenEnforcer.poll()!!.getString("kind"))
    }

    @Test fun lockAsOwnerEntersLockTaskAndReleaseLeavesIt() {
        owner()
        // A lock sixty seconds ahead, with Eden as owner, is held in SHUT mode and starts
        // LockTaskActivity.
        EdenEnforcer.apply(app, JSONObject("""{"kind":"lock","text":"Bedtime","until_ms":${Eden.now() + 60_000}}"""))
        assertEquals(LockPlan.Mode.SHUT, LockTask.mode(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LockTaskActivity::class.java.name, started.component!!.className)
        val activity = Robolectric.buildActivity(LockTaskActivity::class.java, started).setup().get()
        assertEquals(1, Owner.lockTaskState(app))
        assertEquals("lock", EdenEnforcer.showing(app)!!.getString("kind"))
        EdenEnforcer.release(app)
        // release posts stopLockTask and finish through Eden.post, so the looper is idled before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(LockTask.mode(app))
        assertTrue(activity.isFinishing)
        assertNull(EdenEnforcer.showing(app))
    }

    @Test fun nudgeAndNotePostAndClearOnlyTheNudge() {
        // The true argument sends this call to the note channel under ID_NOTE instead of ID_NUDGE.
        Overlay.nudge(app, "Time to rest", false)
        Overlay.nudge(app, "A note", true)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Time to rest", nm.getNotification(null, Overlay.ID_NUDGE).extras.getCharSequence("android.text").toString())
        assertEquals(Overlay.CH_NOTE, nm.getNotification(null, Overlay.ID_NOTE).channelId)
        Overlay.clearNudges(app)
        assertNull(nm.getNotification(null, Overlay.ID_NUDGE))
        assertNotNull(nm.getNotification(null, Overlay.ID_NOTE))
        // With notifications disabled, a nudge shows as a toast, which needs the looper idled
        // before it can be read.
        nm.setNotificationsEnabled(false)
        Overlay.nudge(app, "Toast instead", false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Toast instead", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    private fun query(name: String) = IpUdp.build(byteArrayOf(10, 111, 222.toByte(), 1), byteArrayOf(10, 111, 222.toByte(), 2),
        40000, 53, DnsMessage.query(0x1234, name, DnsMessage.TYPE_A))

    /** Puts [packet] through the service's handling path and returns the DNS answer it writes back. */
    private fun handle(service: DnsFilterService, packet: ByteArray): ByteArray {
        val out = File.createTempFile("tun", null)
        // handle is private, so it is reached by reflection. The file is then polled for up to 5
        // s, because the answer may be written after invoke returns.
        val handle = DnsFilterService::class.java.getDeclaredMethod("handle", IpUdp.Datagram::class.java, FileOutputStream::class.java)
        handle.isAccessible = true
        handle.invoke(service, IpUdp.parse(packet, packet.size), FileOutputStream(out))
        val deadline = System.currentTimeMillis() + 5000
        while (out.length() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val bytes = out.readBytes()
        // The !! fails the test when the written bytes are not a whole IPv4/UDP packet.
        return IpUdp.parse(bytes, bytes.size)!!.payload
    }

    @Test fun dnsFilterBlocksRewritesAndForwards() {
        // The upstream resolver is a server on this machine, named by the network's link properties.
        val server = DatagramSocket(53, InetAddress.getLoopbackAddress())
        Thread {
            val buf = ByteArray(512)
            while (!server.isClosed) runCatching {
                val p = DatagramPacket(buf, buf.size).also { server.receive(it) }
                val answer = DnsMessage.withAddresses(buf.copyOf(p.length), DnsMessage.TYPE_A, listOf(byteArrayOf(1, 2, 3, 4)), 60)!!
                server.send(DatagramPacket(answer, answer.size, p.socketAddress))
            }
        }.start()
        // Marks the active network as internet-capable and foreground, with loopback as its DNS
        // server, so forwarded queries reach the thread above.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addDnsServer(InetAddress.getLoopbackAddress()) })
        // The category file lists bad.example under adult; setCategories is expected to load one
        // category.
        File(app.filesDir, "eden-domains.edb").writeText("adult bad.example\n")
        DnsFilter.setRules(app, DnsRules.fromJson(JSONObject("""{"enabled":true,"block_domains":["ads.example"],"safe_search":true,"block_categories":["adult"]}""")))
        assertEquals(1, EdenNative.setCategories(app, """["adult"]"""))
        val service = Robolectric.buildService(DnsFilterService::class.java).create().get()
        DnsFilterService::class.java.getDeclaredField("rules").apply { isAccessible = true }.set(service, DnsFilter.rules(app))
        try {
            assertEquals(3, DnsMessage.rcode(handle(service, query("x.ads.example"))))
            assertEquals(3, DnsMessage.rcode(handle(service, query("www.bad.example"))))
            val rewritten = handle(service, query("www.google.com"))
            assertEquals("www.google.com", DnsMessage.question(rewritten.copyOf().also { it[2] = 1; it[3] = 0 })!!.name)
            assertEquals(listOf(1, 2, 3, 4), DnsMessage.addresses(rewritten, DnsMessage.TYPE_A).single().map { it.toInt() })
            assertEquals(0, DnsMessage.rcode(handle(service, query("allowed.example"))))
        } finally {
            server.close()
        }
    }

    @Test fun updateCheckStopsAtTheSignerAndInstallResultsClearTheSession() {
        owner()
        KeeperUpdates.tick(app)
        val deadline = System.currentTimeMillis() + 5000
        // The check may finish off the test thread, so update_state is polled until it reads
        // failed or 5 s pass.
        while (Eden.store(app).getString("update_state", null) != "failed" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("failed", KeeperUpdates.report(app, 0).getString("state"))
        // Pending session 7 then reports success: the state becomes current, and
        // MY_PACKAGE_REPLACED moves it to waiting.
        Eden.store(app).edit().putInt("update_session", 7).putLong("update_target", 2_000_000).commit()
        KeeperInstallResult().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("current", KeeperUpdates.report(app, 0).getString("state"))
        KeeperInstallResult().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("waiting", KeeperUpdates.report(app, 0).getString("state"))
    }

    @Test fun debugWindowOpensForAGrantAndExpires() {
        owner()
        Eden.store(app).edit().putStringSet("prot_restrictions_by_eden", setOf("no_debugging_features")).commit()
        Owner.addRestriction(app, "no_debugging_features")
        Robolectric.setupService(EdenKeeperService::class.java)
        // A grant a minute ahead reads allowed. After the expiry receiver fires, sync with null
        // still reads allowed, and a 0L grant reads blocked.
        assertEquals("allowed", DebugWindow.sync(app, Eden.now() + 60_000))
        DebugExpiryReceiver().onReceive(app, Intent())
        assertEquals("allowed", DebugWindow.sync(app, null))
        assertEquals("blocked", DebugWindow.sync(app, 0L))
    }

    @Test fun ownerWrappersAskTheSystem() {
        // Before owner(), lockNow is false; as owner and active admin, all three wrappers return
        // true.
        assertTrue(!Owner.lockNow(app))
        owner()
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(Owner.admin(app))
        assertTrue(Owner.isOwner(app) && Owner.forceAutoTime(app) && Owner.lockNow(app))
    }
}
