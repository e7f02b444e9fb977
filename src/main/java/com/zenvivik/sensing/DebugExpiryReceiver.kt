/*
 * Handles the alarm DebugWindow schedules: initialises Eden, then closes the lapsed debugging
 * window.
 */
package com.zenvivik.sensing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DebugExpiryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Eden.init(context)
        DebugWindow.expire(context)
    }
}
