/*
 * Keeps this package up to date by installing newer releases of itself without user interaction.
 * tick starts at most one background check. The check verifies the installed signer and fetches a
 * release description, then downloads the package into the cache, verifies its digest and
 * metadata, and commits it through a PackageInstaller session. All progress lives in Eden.store
 * under the update_* keys: NEXT decides when tick may run again, STATE is what report shows, and
 * TARGET plus SESSION tie an install in flight to the result that finished or replaced later
 * clears.
 */
package com.zenvivik.sensing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.HttpsURLConnection

import kotlin.concurrent.thread

import org.json.JSONObject

object KeeperUpdates {
    /**
     * One hour in milliseconds; every delay given to state is added to Eden.now(), so NEXT stays
     * on that clock.
     */
    private const val HOUR = 60 * 60_000L
    private const val NEXT = "update_next"
    private const val STATE = "update_state"
    private const val LAST = "update_last"
    private const val REQUEST = "update_request"
    private const val TARGET = "update_target"
    private const val SESSION = "update_session"
    /**
     * Set before the worker thread starts and cleared in its finally block, so only one check runs
     * at a time.
     */
    private val checking = AtomicBoolean()

    fun tick(c: Context) {
        if (!checking.get() && !Eden.debuggable(c)) {
            if (!Owner.userUnlocked(c)) return
            val wait = Eden.store(c).getLong(NEXT, 0L) - Eden.now()
            // A wait of 1 ms to 12 hours means a check is still scheduled, so tick returns. Zero
            // or negative means the check is due, and a wait above 12 hours lies outside the
            // range, so it also proceeds; for example, NEXT set 13 hours ahead still runs.
            if (wait in 1L..HOUR * 12 || !Owner.isOwner(c)) return
            // Closes the gap between the get above and here when two callers race.
            if (!checking.compareAndSet(false, true)) return
            val app = c.applicationContext
            thread(isDaemon = true, name = "eden-update") {
                try {
                    checkRelease(app)
                } catch (e: Exception) {
                    Log.w("EdenKeeper", "Update check stopped: ${e::class.java.simpleName}")
                    // Any exception, including a failed check(...), records failed and schedules a
                    // retry one hour later.
                    state(app, "failed", HOUR)
                } finally {
                    checking.set(false)
                }
            }
        }
    }

    /**
     * seen counts as a new request only when it is positive and greater than the stored REQUEST. A
     * new request makes the check due at once and calls tick; a repeated or older stamp only
     * returns the status.
     */
    fun report(c: Context, seen: Long): JSONObject {
        val prefs = Eden.store(c)
        if (seen > prefs.getLong(REQUEST, 0L) && seen > 0 && Owner.isOwner(c)) {
            prefs.edit().putLong(REQUEST, seen).putString(STATE, "waiting").putLong(NEXT, 0L).apply()
            tick(c)
        }
        // A non-owner always reports unmanaged, whatever STATE holds.
        return JSONObject()
            .put("state", if (Owner.isOwner(c)) prefs.getString(STATE, "waiting") else "unmanaged")
            .put("checkedAt", prefs.getLong(LAST, 0L))
            .put("request", prefs.getLong(REQUEST, 0L))
    }

    /**
     * A stored TARGET means this object started the install, so the state becomes current with the
     * next check 12 hours out. Without a TARGET, NEXT is 0 and the next tick checks immediately.
     */
    fun replaced(c: Context) {
        val prefs = Eden.store(c)
        val current = prefs.getLong(TARGET, 0L) > 0
        prefs.edit()
            .remove(TARGET)
            .remove(SESSION)
            .putString(STATE, if (current) "current" else "waiting")
            .putLong(NEXT, if (current) Eden.now() + HOUR * 12 else 0L)
            .apply()
    }

    fun finished(c: Context, intent: Intent) {
        val prefs = Eden.store(c)
        val session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // Drops results that have no id or belong to any session other than the one install
        // recorded.
        if (session < 0 || session != prefs.getInt(SESSION, -1)) return
        // A missing status defaults to -2, which is not success, so it takes the failure path.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -2) == PackageInstaller.STATUS_SUCCESS) {
            replaced(c)
            return
        }
        runCatching { c.packageManager.packageInstaller.abandonSession(session) }
        prefs.edit().remove(TARGET).remove(SESSION).apply()
        // Abandon errors are ignored; the install record is cleared and another attempt comes six
        // hours later.
        state(c, "failed", HOUR * 6)
    }

    @Suppress("DEPRECATION")
    private fun checkRelease(context: Context) {
        val prefs = Eden.store(context)

        val installed = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNATURES,
        )
        // The running package must have exactly one signer whose SHA-256 digest equals this fixed
        // value. signer returns null otherwise, so the check throws and tick records failed.
        check(signer(installed) == KeeperRelease.CERT)
        val current = version(installed)
        val target = prefs.getLong(TARGET, 0L)
        // If the running version has reached an earlier target, that install is treated as done
        // and its record cleared.
        if (target > 0 && current >= target) {
            prefs.edit().remove(TARGET).remove(SESSION).apply()
            state(context, "current", HOUR * 12)
            return
        }
        // Needs a validated, unmetered Wi-Fi or Ethernet network; otherwise it retries in a
        // minute.
        if (!context.connected()) {
            state(context, "network", 60_000L)
            return
        }
        val authorityBusy =
            EdenEnforcer.showing(context)?.optString("kind") in setOf("hold", "lock", "cover")
        // While an enforcer overlay of kind hold, lock or cover shows, or the debug window is
        // active, the update waits and retries a minute later.
        if (authorityBusy || DebugWindow.active(context)) {
            state(context, "waiting", 60_000L)
            return
        }

        // The one-minute expiry means that if the process dies mid-check, tick can start again
        // once that minute has passed.
        state(context, "checking", 60_000L)
        // The release description is capped at 8192 bytes.
        val release = download(KeeperRelease.CHANNEL) {
            val body = ByteArrayOutputStream()
            fetch(it, 8192L, body)
            KeeperRelease.parse(JSONObject(body.toString("UTF-8")))
        }
        // LAST is written only after a successful parse and is reported as checkedAt.
        prefs.edit().putLong(LAST, Eden.now()).apply()
        if (release.code <= current) {
            state(context, "current", HOUR * 12)
            return
        }

        state(context, "downloading", 600_000L)
        val file = File(context.cacheDir, "eden-update.apk")
        try {
            // Needs more than three times the release size free; a 40 MB release needs over 120
            // MB.
            check(file.parentFile!!.usableSpace > release.bytes * 3)
            download(release.url) {
                val hash = MessageDigest.getInstance("SHA-256")
                // The digest is computed while the file is written, and the byte count must equal
                // release.bytes exactly.
                DigestOutputStream(FileOutputStream(file), hash).use { output ->
                    if (fetch(it, release.bytes, output) != release.bytes) {
                        throw IOException("Incomplete release")
                    }
                }
                // hex() yields lowercase, so release.hash must be lowercase hex to match.
                check(hash.digest().hex() == release.hash)
            }
            // getPackageArchiveInfo returning null makes checkNotNull throw.
            val downloaded = checkNotNull(
                context.packageManager.getPackageArchiveInfo(
                    file.path,
                    PackageManager.GET_SIGNATURES,
                )
            )
            // The installed version and the downloaded package's name, version code, version name
            // and signer digest go to release.accepts; a false result aborts.
            check(release.accepts(current, downloaded.packageName, version(downloaded), downloaded.versionName, signer(downloaded).orEmpty()))
            // The overlay state may have changed while downloading, so it is read again.
            if (Owner.isOwner(context) && !DebugWindow.active(context) &&
                EdenEnforcer.showing(context)?.optString("kind") !in setOf("hold", "lock", "cover")
            ) {
                install(context, release, file)
            } else {
                state(context, "waiting", 60_000L)
            }
        } finally {
            // Runs on every path. install has already copied the bytes into its session by then.
            file.delete()
        }
    }

    // Tries the primary host first and falls back to the mirror on I/O errors.
    private fun <T> download(path: String, block: (URL) -> T): T {
        // Only paths under the keeper prefix on the primary host are accepted.
        require(path.startsWith("${KeeperRelease.PRIMARY}/keeper/"))
        // The remaining path is reused unchanged on the mirror host.
        val suffix = path.removePrefix(KeeperRelease.PRIMARY)
        return try {
            block(URL(KeeperRelease.PRIMARY + suffix))
        } catch (e: IOException) {
            // Only an IOException triggers the mirror; a failed check does not. The block runs
            // again from the start, so the package download recreates its file and digest.
            block(URL(KeeperRelease.SECONDARY + suffix))
        }
    }

    /**
     * Returns the number of bytes written. limit bounds both the declared length and the bytes
     * actually read.
     */
    private fun fetch(url: URL, limit: Long, output: OutputStream): Long {
        // Refuses hosts that resolve to loopback, wildcard, link-local or private addresses.
        for (address in InetAddress.getAllByName(url.host)) {
            if (address.isLoopbackAddress || address.isAnyLocalAddress || address.isLinkLocalAddress ||
                address.isSiteLocalAddress
            ) {
                throw UnknownHostException()
            }
        }
        val connection = url.openConnection() as HttpsURLConnection
        try {
            // A redirect could reach a host the address check above never saw.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // Identity encoding keeps the counted bytes equal to the raw body, which is what
            // release.bytes describes.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode != 200) {
                throw IOException("Release unavailable")
            }
            // An unknown length is -1 and passes; the read loop still enforces limit.
            check(connection.contentLengthLong <= limit)
            // The timeouts bound each connect or read, while this deadline bounds the whole
            // transfer to five minutes.
            val deadline = Eden.elapsed() + 300000
            return connection.inputStream.use { input ->
                val buffer = ByteArray(65536)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Checked before writing, so a chunk that crosses the limit is never written.
                    check(total <= limit && Eden.elapsed() < deadline)
                    output.write(buffer, 0, read)
                }
                total
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun install(context: Context, release: KeeperRelease, file: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(release.bytes)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the session asks to install without a user prompt.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val session = installer.createSession(params)
        try {
            installer.openSession(session).use {
                it.openWrite("base.apk", 0, release.bytes).use { output ->
                    file.inputStream().use { input ->
                        check(input.copyTo(output) == release.bytes)
                    }
                    // Flushes the written bytes to storage before the session is committed.
                    it.fsync(output)
                }
                // From API 31 the PendingIntent must be mutable so the installer can add its
                // status extras.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // Using the session id as the request code keeps each session's PendingIntent
                // distinct.
                val result = PendingIntent.getBroadcast(
                    context,
                    session,
                    Intent(context, KeeperInstallResult::class.java),
                    flags,
                )
                // commit() is synchronous, so SESSION is stored before the session commits.
                // Otherwise finished could receive a result it does not recognise and drop it.
                check(Eden.store(context).edit()
                    .putLong(TARGET, release.code)
                    .putInt(SESSION, session)
                    .putString(STATE, "installing")
                    .putLong(NEXT, Eden.now() + 600_000L)
                    .commit())
                // Owner and debug-window state are checked again at the last moment; throwing here
                // abandons the session.
                check(Owner.isOwner(context) && !DebugWindow.active(context))
                it.commit(result.intentSender)
            }
        } catch (e: Exception) {
            // The session is abandoned on any failure, and the rethrow lets tick record failed.
            runCatching { installer.abandonSession(session) }
            throw e
        }
    }

    private fun Context.connected(): Boolean {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
            (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }

    @Suppress("DEPRECATION")
    private fun signer(info: PackageInfo): String? {
        val signature = info.signatures?.singleOrNull() ?: return null
        return MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).hex()
    }

    private fun state(context: Context, value: String, delay: Long) {
        // Sets the visible state and the earliest time of the next tick together.
        Eden.store(context).edit().putString(STATE, value).putLong(NEXT, Eden.now() + delay).apply()
    }

    /**
     * From API 28, longVersionCode covers the full 64-bit version code.
     */
    @Suppress("DEPRECATION")
    private fun version(info: PackageInfo) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    /**
     * Masking to 0..255 keeps negative bytes as two digits; -1 becomes "ff" and 10 becomes "0a".
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 255) }
}
