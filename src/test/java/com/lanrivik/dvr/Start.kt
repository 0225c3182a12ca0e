package com.lanrivik.dvr

import android.app.AppOpsManager
import android.os.Process
import androidx.leanback.app.GuidedStepSupportFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Starts the app here, where Robolectric stands in for the TV device (not a test: `mvn test` skips
 * it). Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun main() {
        val step = openWelcomeScreen()
        val guidance = step.guidanceStylist
        println(guidance.breadcrumbView.text)
        println(guidance.titleView.text)
        println(guidance.descriptionView.text)
        for (action in step.actions) {
            println("[${action.title}] ${action.description ?: ""}")
        }
    }
}

/** Launches MainActivity as the launcher does and returns its guided step, resumed. */
fun openWelcomeScreen(): DVRInstallerStep {
    // Environment.isExternalStorageManager, which onResume calls, needs an external storage dir.
    ShadowEnvironment.addExternalDir("external")
    // As on a device where the app has not been given all-files access yet.
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager) as DVRInstallerStep
}
