package com.lanrivik.dvr

import android.app.AppOpsManager
import android.os.Looper
import android.os.Process
import androidx.leanback.app.GuidedStepSupportFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The folder under filesDir that DVRService and DVRInstallerStep name. */
fun dvrDir(): File = File(RuntimeEnvironment.getApplication().filesDir, "channels-dvr")

/** Launches MainActivity as the launcher does, resumed. */
fun launchWelcomeScreen(): ActivityController<MainActivity> {
    // Environment.isExternalStorageManager, which onResume calls, needs an external storage dir.
    ShadowEnvironment.addExternalDir("external")
    // As on a device where the app has not been given all-files access yet.
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The guided step that MainActivity shows. */
val MainActivity.step get() = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(supportFragmentManager) as DVRInstallerStep

/** Launches MainActivity as the launcher does and returns its guided step, resumed. */
fun openWelcomeScreen(): DVRInstallerStep = launchWelcomeScreen().get().step

/** Runs the main looper until done() holds, for work that other threads hand to it. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
