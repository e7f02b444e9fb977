/*
 * sync takes grants, lifts the restriction and reports the outcome. expire closes the window and
 * is reached from sync, the alarm receiver and in-process timers. A window exists only while a
 * persisted marker and two in-memory deadlines agree, and every change happens under the
 * EdenProtector lock.
 */
package com.zenvivik.sensing

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Allows Android USB debugging only for a short granted window and re-applies the debugging
 * restriction once that window ends.
 */
internal object DebugWindow {
    private const val KEY = "no_debugging_features"
    /**
     * Fifteen minutes in milliseconds, the longest grant accepted.
     */
    private const val LIMIT = 15L * 60L * 1000L
    private const val RESTORE = "debug_restore_pending"

    private var until = 0L
    private var endElapsed = 0L

    /**
     * After a process restart the in-memory deadlines are zero, so a leftover marker reads as
     * inactive and the next expire closes it.
     */
    fun active(c: Context): Boolean = Eden.store(c).getBoolean(RESTORE, false) &&
        Eden.elapsed() < endElapsed && Eden.now() < until

    /**
     * Ends a pending window once it has lapsed, or at once when [restriction] is set, and re-adds the
     * debugging restriction. If the restriction cannot be re-added, this is retried after five seconds;
     * otherwise the pending marker is removed.
     */
    fun expire(c: Context, restriction: Boolean = false) {
        synchronized(EdenProtector) {
            val store = Eden.store(c)
            if (store.getBoolean(RESTORE, false) && (restriction || !active(c))) {
                until = 0L
                endElapsed = 0L
                val retry = EdenProtector.managesDebugging(c) &&
                    Owner.isOwner(c) && !Owner.addRestriction(c, KEY)
                // True only when debugging is managed but re-adding failed; the marker is kept so
                // the retry still finds the window pending.
                if (retry) Eden.postDelayed(5_000L) { expire(c) }
                else store.edit().remove(RESTORE).commit()
            }
        }
    }

    /**
     * Applies [grant], the end of a granted window in wall-clock millis. A newer grant that ends within [LIMIT] from now
     * opens the window and lifts the restriction; zero ends any open window. Returns the resulting state.
     */
    @Suppress("ReturnCount")
    fun sync(c: Context, grant: Long?): String = synchronized(EdenProtector) {
        // A grant of zero closes any open window before anything else.
        expire(c, grant != null && grant == 0L)
        if (!Owner.isOwner(c) || !EdenProtector.managesDebugging(c)) {
            expire(c, true)
            return "unmanaged"
        }
        // For example, grant = now + 600000 gives remaining 600000, inside 1..LIMIT, so a ten-minute
        // window can open; past or over-long grants do nothing.
        val remaining = (grant ?: 0L) - Eden.now()
        if (grant != null && remaining in 1..LIMIT && !active(c) && EdenKeeperService.running) {
            val p = Eden.store(c)
            // Only a strictly later grant opens a window, so replaying the same value does
            // nothing.
            if (grant > p.getLong("debug_last_grant", 0)) {
                if (p.edit().putBoolean(RESTORE, true).putLong("debug_last_grant", grant).commit()) {
                    until = grant
                    endElapsed = Eden.elapsed() + remaining
                    val scheduled = runCatching {
                        c.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            endElapsed,
                            PendingIntent.getBroadcast(
                                c,
                                0,
                                Intent(c, DebugExpiryReceiver::class.java),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            ),
                        )
                        Eden.postDelayed(remaining) { expire(c) }
                    }.isSuccess
                    // If the alarm cannot be set or the restriction cannot be lifted, the window
                    // is closed at once.
                    if (!scheduled || !Owner.clearRestriction(c, KEY)) expire(c, true)
                }
            }
        }
        val blocked = Owner.hasRestriction(c, KEY)
        // Mismatched state, such as an active window with the restriction still set, reports
        // failed.
        return if (active(c) && !blocked) {
            "allowed"
        } else if (!active(c) && blocked) {
            "blocked"
        } else {
            "failed"
        }
    }
}
