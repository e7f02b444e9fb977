/*
 * The self-defence checks status and apply report: whether Eden may write secure settings and
 * whether its accessibility service is switched on.
 */
package com.zenvivik.sensing

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

object TamperWatch {
    fun canWriteSecure(c: Context): Boolean =
        c.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED

    fun accessibilityEnabled(c: Context): Boolean {
        val own = ComponentName(c, EdenAccessibilityService::class.java)
        val list = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        return list.split(':').any { ComponentName.unflattenFromString(it) == own }
    }
}
