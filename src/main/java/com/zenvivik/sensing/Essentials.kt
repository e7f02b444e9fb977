/*
 * Finds the apps that must stay usable during a lock: the dialer, the emergency dialer and the
 * messaging app, each with whether it is a system app and whether it holds the default role.
 */
package com.zenvivik.sensing

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import android.telecom.TelecomManager

object Essentials {
    fun resolve(c: Context): List<LockPlan.Essential> {
        val pm = c.packageManager
        val dialer = runCatching { c.getSystemService(TelecomManager::class.java)?.defaultDialerPackage }.getOrNull()
        val sms = runCatching { Telephony.Sms.getDefaultSmsPackage(c) }.getOrNull()
        val wanted = listOf(
            Triple("dialer", Intent(Intent.ACTION_DIAL), dialer),
            Triple("emergency", Intent("com.android.phone.EmergencyDialer.DIAL"), null),
            Triple("sms", Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms),
        )
        return wanted.mapNotNull { (need, intent, holder) ->
            val pkg = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
                ?.takeIf { it != "android" } ?: return@mapNotNull null
            val system = runCatching { pm.getApplicationInfo(pkg, 0).flags and ApplicationInfo.FLAG_SYSTEM != 0 }
                .getOrDefault(false)
            LockPlan.Essential(pkg, need, system, pkg == holder)
        }
    }
}
