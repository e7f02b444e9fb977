/*
 * keeps one application context for the process and offers clock, build-flag, preference and
 * main-thread helpers around it. init must run before ctx is read, and so before debuggable or
 * store are called without a context, since those default to ctx and it throws otherwise. the
 * main-thread helpers share one Handler on the main looper: post and postDelayed log failures,
 * while onMain blocks its caller until a result or the timeout.
 */
package com.zenvivik.sensing

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * app-wide helpers: the application context, time, the debuggable check,
 * the preference store and main-thread marshalling.
 */
object Eden {

    const val TAG = "EdenKeeper"

    // ---- context ---------------------------------------------------------------

    /** set by [init] */
    @Volatile
    private var appContext: Context? = null

    /** true once [init] ran */
    fun ready(): Boolean = appContext != null

    val ctx: Context
        get() = appContext ?: throw IllegalStateException("Eden.init was not called")

    /** keeps the application context, or the given one when it has none */
    fun init(context: Context) {
        // only the first call sets the context; later calls are ignored, even with a different
        // context.
        if (appContext == null) {
            // keep no activity alive
            appContext = context.applicationContext ?: context
        }
    }

    // ---- time and build --------------------------------------------------------

    /** wall-clock unix ms */
    fun now(): Long = System.currentTimeMillis()

    /** monotonic ms for ordering and intervals, immune to clock jumps */
    fun elapsed(): Long = SystemClock.elapsedRealtime()

    /** whether the app was built debuggable */
    fun debuggable(context: Context = ctx): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    // ---- storage ---------------------------------------------------------------

    /**
     * device-protected storage: readable from a direct-boot window before first unlock.
     */
    fun store(context: Context = ctx): SharedPreferences =
        context.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * opened by store in device-protected storage, which is kept apart from a same-named file in
     * normal credential-protected storage.
     */
    const val PREFS = "eden_keeper"

    // ---- main-thread marshalling -----------------------------------------------

    private val main = Handler(Looper.getMainLooper())

    /** fire and forget on main; a failing task is logged, never fatal */
    fun post(block: () -> Unit) {
        // runCatching keeps a throwing task from crashing the main looper.
        main.post {
            runCatching { block() }.onFailure { Log.w(TAG, "main-thread task failed", it) }
        }
    }

    fun postDelayed(delayMs: Long, block: () -> Unit) {
        main.postDelayed({
            runCatching { block() }.onFailure { Log.w(TAG, "main-thread task failed", it) }
        }, delayMs)
    }

    /**
     * run on main and hand back the value, waiting at most [timeoutMs].
     * a busy main past [timeoutMs] throws; a failure of [block] is rethrown here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> onMain(timeoutMs: Long, block: () -> T): T {
        // already on main, so run inline: posting and then waiting would block the very thread
        // that must run the task.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val latch = CountDownLatch(1)
        val out = AtomicReference<Result<T>>(null)
        main.post {
            out.set(runCatching(block))
            latch.countDown()
        }
        // on timeout check throws IllegalStateException; the posted task is not removed, so it
        // still runs later and its result is dropped.
        check(latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            "main thread busy (>${timeoutMs}ms)"
        }
        // set happens before countDown, so after a successful await out holds the Result, and
        // getOrThrow rethrows a failure of block.
        return out.get()?.getOrThrow() as T
    }
}
