/*
 * Eden's accessibility service: tracks the package of the window in front from window-state
 * events, hosts accessibility-overlay windows and performs global actions such as Home.
 */
package com.zenvivik.sensing

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

class EdenAccessibilityService : AccessibilityService() {
    companion object {
        /** The connected service, or null while it is off. */
        @Volatile
        var instance: EdenAccessibilityService? = null
            private set

        @Volatile
        private var front: String? = null

        /** The package of the window in front, or null when unknown. */
        fun frontPackage(): String? = front
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Eden.init(this)
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            event.packageName?.let { front = it.toString() }
        }
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }
}
