/*
 * Holds the preferences file name shared by every component, and a Context helper that starts
 * DVRService only when both "installed" and "enabled" are true, using startForegroundService on
 * Android O and later. MainActivity only hosts the installer step.
 */
package com.lanrivik.dvr

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment

const val PREFS_NAME = "com.lanrivik.dvr.preferences"

fun Context.startDVRService() {
    val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val installed = prefs.getBoolean("installed", false)
    val enabled = prefs.getBoolean("enabled", false)
    if (installed && enabled) {
        val serviceIntent = Intent(this, DVRService::class.java)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }
}

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the existing step, so adding it again would
        // put a second copy on top.
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, DVRInstallerStep(), android.R.id.content)
        }
    }
}
