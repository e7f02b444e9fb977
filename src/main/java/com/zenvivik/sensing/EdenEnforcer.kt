/*
 * Turns intervention objects into screen action and keeps them in force. apply picks a path by the
 * intervention's kind and by what the device allows: lock task when Eden is device owner,
 * otherwise a drawn overlay plus sending the front app Home. The intervention in force is held in
 * showingNow, and only lock-backed kinds are also written to the store, so showing can recover
 * them. tick reads that state to restore a lost overlay or end an expired overlay lock, and
 * outcomes are queued as small JSON events for poll to drain.
 */
package com.zenvivik.sensing

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

object EdenEnforcer {

    /**
     * Store key for the lock-backed intervention; it is removed whenever a dismissible one, or
     * nothing, is showing.
     */
    private const val K_SHOWING = "enf_showing"

    /** Minimum time between two relocks. */
    const val RELOCK_MIN_MS = 5000L

    @Volatile private var lastRelock = 0L

    /** Enforcement events waiting to be polled, newest last. */
    private val events = ConcurrentLinkedQueue<JSONObject>()

    /**
     * With a cap of 32, adding a 33rd event drops the oldest, so a caller that never polls sees
     * only the latest 32.
     */
    private fun event(kind: String, how: String? = null) {
        val e = JSONObject().put("kind", kind)
        if (how != null) e.put("how", how)
        events.add(e)
        // An unpolled queue must not grow without bound either.
        while (events.size > 32) events.poll()
    }

    /**
     * Removes and returns the oldest pending event, or null when none is queued.
     */
    fun poll(): JSONObject? = events.poll()

    /**
     * Apply an intervention. Throws when the intervention cannot be shown
     * or its kind is unknown.
     */
    fun apply(context: Context, iv: JSONObject) {
        // text falls back to reason, then to an empty string, so a missing message never throws
        // here.
        val kind = iv.optString("kind")
        val text = iv.optString("text", iv.optString("reason", ""))
        // This check runs before anything is drawn, so covering or nudging over a protected app is
        // refused with an exception.
        if ((kind == "nudge" || kind == "cover") && AppAccess.privateFront(context))
            throw IllegalStateException("foreground changed to a protected app")
        when (kind) {
            "cover" -> {
                val front = EdenAccessibilityService.frontPackage()
                // Anything but true from the main-thread call, including null, counts as not
                // covered.
                val covered = Eden.onMain(2_000) {
                    Overlay.cover(
                        context, text,
                        if (context.packageManager.hasSystemFeature("android.software.leanback"))
                            "OK or Back · Home in 30 seconds" else "OK, moving on",
                        0, { dismissCover(context, front) }
                    )
                } == true
                // A cover is dismissible, so it is kept only in memory and never written to the
                // store.
                if (covered) {
                    setShowing(context, iv, lockBacked = false) // dismissible, not persisted
                    // On TV the cover dismisses itself after 30 seconds.
                    if (context.packageManager.hasSystemFeature("android.software.leanback"))
                        // The identity check turns the timer into a no-op if this cover was
                        // already dismissed or replaced by another intervention.
                        Eden.postDelayed(30_000) { if (showingNow === iv) dismissCover(context, front) }
                    return
                }
                // When no cover could be drawn, the app is still sent Home and a plain nudge
                // shown, and the exception reports the failure.
                goHome(context, front)
                Overlay.nudge(context, text, false)
                throw IllegalStateException(
                    "cannot draw over other apps (no accessibility service, no overlay grant)")
            }
            "nudge" -> {
                // Prefers the reminder overlay and falls back to a nudge. On TV that fallback is
                // an error; elsewhere the nudge is still recorded as showing.
                if (Eden.onMain(2_000) { Overlay.reminder(context) } != true) {
                    Overlay.nudge(context, text, false)
                    if (context.packageManager.hasSystemFeature("android.software.leanback"))
                        throw IllegalStateException(
                            "TV reminder unavailable. Enable Keeper accessibility.")
                }
                setShowing(context, iv, lockBacked = false)
                return
            }
            // Modal and lockable like cover.
            "hold" -> {
                // As device owner the hold runs through lock task, with any overlay removed first.
                // A non-null string from LockTask.hold becomes the exception message.
                if (Owner.isOwner(context)) {
                    Eden.onMain(2_000) { Overlay.remove() }
                    LockTask.hold(context, LockPlan.Mode.OPEN, text, 0)
                        ?.let { throw IllegalStateException(it) }
                } else {
                    if (Eden.onMain(2_000) { Overlay.cover(context, text, null, 0, null) } != true)
                        throw IllegalStateException(
                            "cannot draw over other apps and Eden is not the device owner")
                }
                // Persisted, so showing can still return it when showingNow is empty.
                setShowing(context, iv, lockBacked = true)
                return
            }
            "lock" -> {
                // An until_ms of 0 means no end time, because tick ends only overlay locks whose
                // until_ms is 1 or more and not after Eden.now().
                val until = iv.optLong("until_ms", 0L)
                if (Owner.isOwner(context)) {
                    Eden.onMain(2_000) { Overlay.remove() }
                    LockTask.hold(context, LockPlan.Mode.SHUT, text, until)
                        ?.let { throw IllegalStateException(it) }
                } else {
                    // Without device owner: cover the screen and send the front app Home.
                    val front = EdenAccessibilityService.frontPackage()
                    val covered = Eden.onMain(2_000) {
                        Overlay.cover(context, text, null, until, null)
                    } == true
                    // The app is sent Home even when the cover failed, before the failure is
                    // thrown.
                    goHome(context, front)
                    if (!covered)
                        throw IllegalStateException(
                            "cannot draw over other apps and Eden is not the device owner")
                }
                setShowing(context, iv, lockBacked = true)
                return
            }
            "message" -> {
                // Messages are never recorded as showing, so tick never re-applies them.
                Overlay.nudge(context, text, true)
                return
            }
            else -> throw IllegalArgumentException("unknown intervention kind '$kind'")
        }
    }

    /** The cover was dismissed: remove it and send the app beneath Home. */
    private fun dismissCover(context: Context, front: String?) {
        Overlay.remove()
        setShowing(context, null, lockBacked = false)
        event("dismissed")
        goHome(context, front)
    }

    @Volatile private var showingNow: JSONObject? = null

    /**
     * Memory is always updated, but the store is written only for lock-backed interventions; null
     * or a dismissible one removes any stored entry.
     */
    private fun setShowing(context: Context, iv: JSONObject?, lockBacked: Boolean) {
        showingNow = iv
        Eden.store(context).edit()
            .apply { if (iv == null || !lockBacked) remove(K_SHOWING) else putString(K_SHOWING, iv.toString()) }
            .apply()
    }

    /**
     * Memory comes first; otherwise the stored entry is parsed, and unparsable JSON yields null
     * instead of throwing.
     */
    fun showing(context: Context): JSONObject? = showingNow ?: Eden.store(context)
        .getString(K_SHOWING, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** The enforcement tier this device allows. */
    fun tier(context: Context): String {
        // Ordered strongest first: device owner beats overlay permission, and with neither, Eden
        // can only report.
        if (Owner.isOwner(context)) return "enforce"
        if (Overlay.canDraw(context)) return "shield"
        return "report_only"
    }

    /** Locks the screen, at most once per [RELOCK_MIN_MS]. */
    private fun relock(context: Context) {
        val elapsed = Eden.elapsed()
        // Example: after a relock at elapsed 10000, one at 13000 is skipped because 3000 < 5000,
        // while one at 15000 goes through.
        if (elapsed - lastRelock < RELOCK_MIN_MS) return
        lastRelock = elapsed
        Owner.lockNow(context)
    }

    /**
     * Background guardian tick: if an intervention is showing and its overlay
     * has gone, bring it back; end overlay locks whose time has run out.
     */
    fun tick(context: Context) {
        val iv = showing(context) ?: return
        val kind = iv.optString("kind")
        if (kind == "nudge") return
        // With device owner, locks are held by lock task.
        if ((kind == "lock" || kind == "hold") && Owner.isOwner(context)) return
        if (kind == "lock") {
            val until = iv.optLong("until_ms", 0)
            // The range 1..now excludes 0 (no end) and end times still ahead. The teardown is
            // posted rather than run inline.
            if (until in 1..Eden.now()) {
                Eden.post { overlayLockRanOut(context) }
                return
            }
        }
        // Re-show only if the overlay is gone; covers are not re-shown.
        if (Eden.onMain(1_000) { Overlay.showing() } != true && kind != "cover") {
            try {
                apply(context, iv)
            } catch (_: Throwable) {}
            event("defeated", "the cover was removed")
        }
        // A pinned app is in front: relock.
        if (Owner.lockTaskState(context) == LockPlan.LOCK_TASK_MODE_PINNED) {
            relock(context)
            event("defeated", "a pinned app stayed in front")
        }
    }

    /**
     * Checks whether the app sent Home is still in front. On the first
     * attempt Home is pressed once more and checked again; after that the
     * device is relocked.
     */
    private fun checkAfterHome(context: Context, pkg: String, attempt: Int) {
        // With a pinned app in front, the Home check is skipped and the device is relocked
        // straight away.
        if (Owner.lockTaskState(context) == LockPlan.LOCK_TASK_MODE_PINNED) {
            relock(context).also {
                event("defeated", "a pinned app stayed in front")
            }
            return
        }
        val front = EdenAccessibilityService.frontPackage()
        // Only the same app still in front counts. It never counts when it is exempt, Eden itself
        // or the home app, or when the front package is unknown.
        val rejected =
            front != null
                && front !in AppAccess.exempt(context)
                && front == pkg
                && front != context.packageName
                && front != Owner.homePackage(context)
        if (!rejected) return
        // Attempt 1 presses Home again and checks once more after HOME_WAIT_MS; attempt 2 relocks,
        // subject to relock's 5-second limit.
        if (attempt == 1) {
            EdenAccessibilityService.instance
                ?.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
            Eden.postDelayed(HOME_WAIT_MS) { checkAfterHome(context, pkg, 2) }
        } else {
            relock(context).also {
                event("defeated", "the app stayed in front after Home twice")
            }
        }
    }

    /** Delay before checking that Home took effect. */
    const val HOME_WAIT_MS = 800L

    /** Sends the device Home unless the front app is exempt or private, then checks it left. */
    fun goHome(context: Context, front: String?) {
        // Exempt apps and protected fronts are left alone, and no follow-up check is scheduled for
        // them.
        if (front in AppAccess.exempt(context) || AppAccess.privateFront(context)) return
        // Accessibility Home is tried first. When the service is absent or returns false, a
        // launcher intent is started instead, and a refusal is only logged.
        val acted = EdenAccessibilityService.instance
            ?.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
            ?: false
        if (!acted) runCatching {
            context.startActivity(Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { Log.w("EdenKeeper", "Home refused: $it") }
        // With an unknown front package there is nothing to compare against, so no check follows.
        if (front != null) {
            Eden.postDelayed(HOME_WAIT_MS) { checkAfterHome(context, front, 1) }
        }
    }

    /** Drop the lock state once the lock has ended. */
    fun lockEnded(context: Context) {
        // Unlike overlayLockRanOut, this leaves any overlay in place and only clears the state.
        setShowing(context, null, lockBacked = false)
        event("lock_ended")
    }

    /** Overlay-only lock timer expired; no lockTask is held in this tier. */
    fun overlayLockRanOut(context: Context) {
        Overlay.remove()
        setShowing(context, null, lockBacked = false)
        event("lock_ended")
    }

    /** Parent release: tear down everything Eden put up, lock included. */
    fun release(context: Context) {
        // Everything is torn down in turn: the overlay, then nudges, then lock task if a mode is
        // active, then the showing state. No event is queued.
        Eden.onMain(2_000) { Overlay.remove() }
        Overlay.clearNudges(context)
        if (LockTask.mode(context) != null) LockTask.release(context, false)
        setShowing(context, null, lockBacked = false)
    }
}
