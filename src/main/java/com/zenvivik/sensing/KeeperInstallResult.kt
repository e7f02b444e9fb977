/*
 * Receives the self-update install session's result, and MY_PACKAGE_REPLACED once the new
 * version runs, and hands both to KeeperUpdates.
 */
package com.zenvivik.sensing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class KeeperInstallResult : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Eden.init(context)
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) KeeperUpdates.replaced(context)
        else KeeperUpdates.finished(context, intent)
    }
}
