/*
 * Robolectric unit tests that pin the observable rules of the sensing code: the hardening plan,
 * the DNS filter and packet parser, release checks and mirror downloads, lock countdown text,
 * provisioning payloads and the enforcer's overlay cover. Each test calls the objects' public or
 * reflected methods directly and compares the results with fixed expected values. The only shared
 * state is the application from Robolectric, which Eden is initialised with before every test.
 */
package com.zenvivik.sensing

import android.content.ComponentName
import android.app.admin.DevicePolicyManager
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so every test sees Eden set up on the same application.
     */
    @Before fun init() = Eden.init(app)

    @Test fun debuggableBuildKeepsDebuggingUnlessLockedOut() {
        val all = HardeningPlan.SWITCHES.associateWith { true }
        // Every switch is on, but debuggable without lockout makes the plan skip no_debugging and
        // record a skip reason instead.
        val kept = HardeningPlan.plan(all, 35, debuggable = true, lockout = false)
        assertTrue(kept.single { it.switch == "no_debugging" }.skipped != null)
        assertFalse("no_debugging_features" in HardeningPlan.wantedKeys(kept))
        assertTrue("no_debugging_features" in HardeningPlan.wantedKeys(HardeningPlan.plan(all, 35, true, lockout = true)))
        // With 28 as the second argument, the plan omits no_install_unknown_sources_globally even
        // when that switch is on.
        assertFalse("no_install_unknown_sources_globally" in HardeningPlan.wantedKeys(HardeningPlan.plan(all, 28, false, false)))
        // toClear keeps only present keys that the plan no longer wants; no_config_vpn stays
        // because the kept plan still wants it.
        assertEquals(listOf("old"), HardeningPlan.toClear(setOf("old", "no_config_vpn"), HardeningPlan.wantedKeys(kept)))
    }

    @Test fun dnsRulesBlockBeforeAllowAndRewriteSafeSearch() {
        // The block entry has mixed case, a wildcard and a trailing dot, yet still matches
        // x.ads.example, so entries are normalised before matching.
        val rules = DnsRules.fromJson(JSONObject("""{"enabled":true,"block_domains":["*.Ads.Example."],
            "allow_domains":["ads.example","dns.google"],"safe_search":true,"block_encrypted_dns":true,"block_categories":["x"]}"""))
        // The lambda stands in for the category lookup; block wins here although ads.example is
        // also allowed.
        assertTrue(rules.decide("x.ads.example") { 0 } is DnsRules.Verdict.Block)
        assertEquals(DnsRules.Verdict.Pass, rules.decide("dns.google") { 1 })
        assertEquals(DnsRules.Verdict.Block("encrypted_dns"), rules.decide(DnsRules.CANARY) { 0 })
        assertEquals(DnsRules.Verdict.Rewrite(DnsRules.SAFE_YOUTUBE), rules.decide("www.youtube.com") { 0 })
        // localhost passes even when the category lookup reports 1.
        assertEquals(DnsRules.Verdict.Pass, rules.decide("localhost") { 1 })
        assertEquals(DnsRules.Verdict.Block("category"), rules.decide("b.example") { 1 })
        // A null config gives a filter that passes everything.
        assertEquals(DnsRules.Verdict.Pass, DnsRules.fromJson(null).decide("x.ads.example") { 1 })
    }

    @Test fun dnsMessageRefusesBadPackets() {
        val q = DnsMessage.query(7, "a.example", DnsMessage.TYPE_A)
        assertEquals("a.example", DnsMessage.question(q)!!.name)
        // Dropping the last 3 bytes cuts into the question's type and class fields, so the
        // question is rejected.
        assertNull(DnsMessage.question(q.copyOf(q.size - 3)))
        // Byte 2 holds the DNS QR bit; setting it marks the packet as a response, which question
        // refuses.
        assertNull(DnsMessage.question(q.copyOf().also { it[2] = 0x80.toByte() }))
        // Byte 12 is the first label's length; 64 is over the DNS limit of 63.
        assertNull(DnsMessage.question(q.copyOf().also { it[12] = 64 }))
        // DNS rcode 5 is REFUSED.
        assertEquals(5, DnsMessage.rcode(DnsMessage.refused(q)!!))
        // A bare DNS payload is not an IP/UDP packet, so parse returns null.
        assertNull(IpUdp.parse(q, q.size))
    }

    @Test fun releaseIsRefusedOnAWrongSignerOrFormat() {
        val hash = "ab".repeat(32)
        val release = KeeperRelease.parse(JSONObject().put("version", "1.2.3").put("sha256", hash).put("bytes", 10))
        // Consistent with 1*1_000_000 + 2*1_000 + 3 = 1_002_003.
        assertEquals(1_002_003L, release.code)
        assertTrue(release.accepts(1, "com.zenvivik.keeper", 1_002_003L, "1.2.3", KeeperRelease.CERT))
        assertFalse(release.accepts(1, "com.zenvivik.keeper", 1_002_003L, "1.2.3", "00".repeat(32)))
        // When the first argument already equals the release code, accepts refuses.
        assertFalse(release.accepts(1_002_003L, "com.zenvivik.keeper", 1_002_003L, "1.2.3", KeeperRelease.CERT))
        assertThrows(IllegalArgumentException::class.java) {
            // A leading zero in a version part makes parse reject the release.
            KeeperRelease.parse(JSONObject().put("version", "01.2.3").put("sha256", hash).put("bytes", 10))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Only lowercase hex digests are accepted.
            KeeperRelease.parse(JSONObject().put("version", "1.2.3").put("sha256", hash.uppercase()).put("bytes", 10))
        }
    }

    @Test fun updatesDownloadFromTheReleaseHostsAndFallBackToTheMirror() {
        // download is private, so it is reached by reflection, and any exception it throws arrives
        // wrapped in InvocationTargetException.
        val download = KeeperUpdates::class.java.getDeclaredMethod("download", String::class.java, Function1::class.java)
        download.isAccessible = true
        val asked = ArrayList<String>()
        val release = KeeperRelease("1.2.3", 1_002_003L, 10, "ab".repeat(32))
        for (path in listOf(KeeperRelease.CHANNEL, release.url)) {
            val got = download.invoke(KeeperUpdates, path, { url: URL ->
                asked += url.toString()
                // The fake fetcher fails every primary-host URL, forcing each download onto the
                // secondary host.
                if (url.host == URL(KeeperRelease.PRIMARY).host) throw IOException("primary down") else "ok"
            })
            assertEquals("ok", got)
        }
        assertEquals(listOf(KeeperRelease.CHANNEL, KeeperRelease.CHANNEL.replace(KeeperRelease.PRIMARY, KeeperRelease.SECONDARY)), asked.take(2))
        // asked[2] is the primary try for release.url and asked[3] its mirror retry.
        assertTrue(asked[3].startsWith(KeeperRelease.SECONDARY + "/keeper/1.2.3/"))
        val refused = assertThrows(InvocationTargetException::class.java) {
            // A URL outside the release hosts is refused even though the fetcher would succeed.
            download.invoke(KeeperUpdates, "https://elsewhere.example/keeper/x.apk", { _: URL -> "ok" })
        }
        assertTrue(refused.cause is IllegalArgumentException)
    }

    @Test fun lockPlanCountdownAndFeatures() {
        // Partial seconds round up: 1 ms shows 0:01 and 59_001 ms shows 1:00.
        assertEquals("0:01", LockPlan.countdown(1))
        assertEquals("1:00", LockPlan.countdown(59_001))
        assertEquals("1:00:00", LockPlan.countdown(3_600_000))
        // Negative times clamp to 0:00.
        assertEquals("0:00", LockPlan.countdown(-5))
        assertEquals(117, LockPlan.features(LockPlan.Mode.SHUT, 30))
        assertEquals(55, LockPlan.features(LockPlan.Mode.OPEN, 29))
    }

    @Test fun provisioningPayloadsNameTheAdminReceiver() {
        val admin = Provisioning.component(app.packageName)
        assertEquals(ComponentName(app, EdenDeviceAdminReceiver::class.java).flattenToString(), admin)
        assertTrue(Provisioning.nfcProperties("p", "https://h/a.apk", "c=", null)
            .startsWith("android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME=p/com.zenvivik.sensing.EdenDeviceAdminReceiver\n"))
        // The = in the checksum is escaped as \= in the properties text.
        assertTrue(Provisioning.nfcProperties("p", "https://h/a.apk", "c=", null).contains("CHECKSUM=c\\=\n"))
        val qr = Provisioning.qrPayload("p", "u", "c", Provisioning.Wifi("home", "", "WPA"), emptyMap())
        // An empty Wi-Fi password leaves the password key out of the QR payload.
        assertFalse(qr.has("android.app.extra.PROVISIONING_WIFI_PASSWORD"))
        // Bytes 0xFF 0xEF give the 6-bit values 63, 62 and 60, which are _, - and 8 in the
        // URL-safe alphabet, with no padding.
        assertEquals("_-8", Provisioning.base64Url(byteArrayOf(-1, -17)))
    }

    @Test fun enforcerRefusesUnknownKindsAndACoverCountsDownToItsEnd() {
        assertThrows(IllegalArgumentException::class.java) { EdenEnforcer.apply(app, JSONObject().put("kind", "zap")) }
        // Without overlay grant, accessibility or owner a cover fails, after a nudge in its place.
        assertThrows(IllegalStateException::class.java) { EdenEnforcer.apply(app, JSONObject().put("kind", "cover").put("text", "Stop")) }
        assertEquals("report_only", EdenEnforcer.tier(app))
        // With the grant a lock's cover counts down each second and ends the lock on its own.
        ShadowSettings.setCanDrawOverlays(true)
        // Drains queued events so the later poll sees only the lock's own event.
        while (EdenEnforcer.poll() != null) Unit
        // Eden.now is the wall clock here, so real time passes before each tick.
        EdenEnforcer.apply(app, JSONObject().put("kind", "lock").put("text", "Bedtime").put("until_ms", Eden.now() + 2_000))
        val root = shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
        // The shadow window manager lists the overlay's root view; its third child shows the
        // countdown.
        val clock = (root.views.single() as ViewGroup).getChildAt(2) as TextView
        assertEquals("0:02", clock.text.toString())
        Thread.sleep(1_000)
        // Advancing the main looper runs the once-per-second tick that was scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals("0:02", clock.text.toString())
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After about two seconds the lock ends on its own and queues a lock_ended event.
        assertEquals("lock_ended", EdenEnforcer.poll()!!.getString("kind"))
        assertFalse(Overlay.showing())
        // Registering the admin as device owner raises the tier from report_only to enforce.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(Owner.admin(app))
        assertEquals("enforce", EdenEnforcer.tier(app))
    }
}
