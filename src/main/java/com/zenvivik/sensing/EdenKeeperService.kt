/*
 * The keeper: a foreground service that drives EdenEnforcer.tick and KeeperUpdates.tick on a
 * fixed schedule and hands package installs and removals to EdenProtector.
 */
package com.zenvivik.sensing

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

/**
 * A foreground service: onCreate sets up its notification, the package receiver and the first
 * tick, and onDestroy unregisters the receiver and stops the tick chain.
 */
class EdenKeeperService : Service() {
    companion object {
        /** Time between two ticks. */
        const val TICK_MS = 15_000L

        /**
         * Set true at the end of onCreate and false in onDestroy; tick checks it first, which is
         * how the self-posting chain ends.
         */
        @Volatile
        var running = false
            private set

        fun start(c: Context, reason: String) {
            c.startForegroundService(Intent(c, EdenKeeperService::class.java).putExtra("reason", reason))
        }
    }

    private val packages = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // For "package:com.gone" the scheme-specific part is "com.gone"; a broadcast with no
            // data is ignored.
            val pkg = intent.data?.schemeSpecificPart ?: return
            // An update arrives as removed then added, both with EXTRA_REPLACING; only the add counts.
            if (intent.action == Intent.ACTION_PACKAGE_ADDED) EdenProtector.onPackageAdded(context, pkg)
            else if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) EdenProtector.onPackageRemoved(context, pkg)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Eden.init(this)
        Overlay.channels(this)
        startForeground(Overlay.ID_SERVICE, Notification.Builder(this, Overlay.CH_SERVICE)
            .setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("Eden").setContentText("Keeping protection on")
            .setOngoing(true).build())
        // The package broadcasts carry a package: URI, so the filter needs this data scheme to
        // match them.
        registerReceiver(packages, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        })
        // Must come before the first tick, which would otherwise return at once and never
        // reschedule.
        running = true
        tick()
    }

    private fun tick() {
        if (!running) return
        // Each step is wrapped on its own, so a throw in the enforcer neither skips the update
        // check nor stops the rescheduling.
        runCatching { EdenEnforcer.tick(this) }
        runCatching { KeeperUpdates.tick(this) }
        Eden.postDelayed(TICK_MS) { tick() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        running = false
        unregisterReceiver(packages)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
