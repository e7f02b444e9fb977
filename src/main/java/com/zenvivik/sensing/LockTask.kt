/*
 * Holds the device in lock task mode as device owner: allows Eden and the essential apps, sets the
 * features of the LockPlan mode, and starts LockTaskActivity, which enters lock task and shows the
 * text and countdown. When a timed lock runs out, release ends it and tells EdenEnforcer.
 */
package com.zenvivik.sensing

import android.content.Context
import android.content.Intent
import android.os.Build

object LockTask {
    private const val K_MODE = "lock_mode"
    const val K_TEXT = "lock_text"
    const val K_UNTIL = "lock_until"

    /** Null once the lock is held, else why it could not be. */
    fun hold(c: Context, mode: LockPlan.Mode, text: String, until: Long): String? {
        if (!Owner.isOwner(c)) return "Eden is not the device owner"
        return runCatching {
            val dpm = Owner.dpm(c)
            val admin = Owner.admin(c)
            dpm.setLockTaskPackages(admin, LockPlan.packages(c.packageName, Essentials.resolve(c)).toTypedArray())
            dpm.setLockTaskFeatures(admin, LockPlan.features(mode, Build.VERSION.SDK_INT))
            Eden.store(c).edit().putString(K_MODE, mode.wire).putString(K_TEXT, text).putLong(K_UNTIL, until).commit()
            c.startActivity(Intent(c, LockTaskActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            null
        }.getOrElse { it.message ?: it.toString() }
    }

    /** The mode of the lock held now, or null. */
    fun mode(c: Context): LockPlan.Mode? = LockPlan.Mode.of(Eden.store(c).getString(K_MODE, null))

    /** Leaves lock task; [ended] tells EdenEnforcer the lock ran its course. */
    fun release(c: Context, ended: Boolean) {
        Eden.store(c).edit().remove(K_MODE).remove(K_TEXT).remove(K_UNTIL).commit()
        LockTaskActivity.current?.let { Eden.post { it.stopLockTask(); it.finish() } }
        if (ended) EdenEnforcer.lockEnded(c)
    }
}
