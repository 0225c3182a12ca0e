/*
 * Reads the "installed" and "enabled" flags from the shared preferences file whenever a broadcast
 * arrives, logs the action with both flags, and starts the DVR service only when both are true.
 */
package com.lanrivik.dvr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val installed = prefs.getBoolean("installed", false)
        val enabled = prefs.getBoolean("enabled", false)
        Log.v(TAG, "onReceive: $action (installed=$installed, enabled=$enabled)")
        // startDVRService checks the same two flags again, so this test only keeps the call from
        // being made when either flag is false.
        if (installed && enabled) {
            context.startDVRService()
        }
    }

    companion object {
        private const val TAG = "BootedReceiver"
    }
}
