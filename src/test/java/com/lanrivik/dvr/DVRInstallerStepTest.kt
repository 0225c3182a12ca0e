/*
 * Drives the welcome screen's guided step through setup, enable, disable and the server link.
 * Setup tests serve a release folder with ReleaseHost, point installer.host at it, click the first
 * action and pump the main looper until that action shows the outcome, then check the files under
 * dvrDir(), the preferences, the started service and the progress bar. The other tests write the
 * installed and enabled flags and report DVRService running before opening the screen, then check
 * the first action and what its clicks start or stop.
 */
package com.lanrivik.dvr

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stub.ReleaseHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DVRInstallerStepTest {
    @get:Rule val temp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val release = File("stubs/release")
    /**
     * The version that the served latest file names, trimmed as fetchLatest also trims it, so
     * paths under dvrDir() can be predicted.
     */
    private val version = File(release, "latest").readText().trim()

    private fun progressBar(step: DVRInstallerStep) = step.getActionItemView(0).findViewById<ProgressBar>(R.id.progressBar)

    /** Clicks "Setup DVR Engine" twice with the release host serving the given folder. */
    private fun setUp(served: File, step: DVRInstallerStep = openWelcomeScreen(), finished: (DVRInstallerStep) -> Boolean): DVRInstallerStep {
        // The host stops when use returns, so the wait for finished must stay inside this block;
        // the installer.host property stays set afterwards.
        ReleaseHost(served.toPath()).use { host ->
            System.setProperty("installer.host", host.url())
            step.onGuidedActionClicked(step.actions[0])
            step.onGuidedActionClicked(step.actions[0])
            assertEquals(View.VISIBLE, progressBar(step).visibility)
            // Progress and results reach the step through the main looper, which waitUntil keeps
            // running, failing after ten seconds.
            waitUntil { finished(step) }
            return step
        }
    }

    @Test
    fun setupInstallsTheLatestReleaseAndStartsTheService() {
        val step = setUp(release) { it.actions[0].title == "Enable DVR" }

        // With latest holding v, the engine lands at channels-dvr/v/channels-dvr and must match
        // the android-armv8l build's file.
        val engine = File(dvrDir(), "$version/channels-dvr")
        assertEquals(File(release, "$version/android-armv8l/channels-dvr").readText(), engine.readText())
        assertTrue(engine.canExecute())
        // canonicalFile follows the latest symlink, so both sides resolve to the same version
        // directory.
        assertEquals(File(dvrDir(), version).canonicalFile, File(dvrDir(), "latest").canonicalFile)
        assertTrue(File(dvrDir(), "data").isDirectory)
        assertTrue(prefs.getBoolean("installed", false) && prefs.getBoolean("enabled", false))
        assertEquals(DVRService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Exactly one service start is queued.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Start the DVR engine", step.actions[0].description)
        assertEquals(View.GONE, progressBar(step).visibility)
    }

    @Test
    fun setupStopsAtAFileThatFailsItsChecksumAndCanBeRetried() {
        val served = temp.newFolder()
        release.copyRecursively(served)
        // The appended bytes change the file's SHA-256 while SHA256SUMS keeps the original sum, so
        // verifyChecksums throws.
        File(served, "$version/android-armv8l/channels-dvr").appendText("# altered\n")

        val step = setUp(served) { it.actions[0].description?.contains("checksum mismatch") == true }

        assertTrue(ShadowLog.getLogsForTag("DVRInstaller").any { it.msg.contains("checksum mismatch") })
        assertFalse(prefs.getBoolean("installed", false) || prefs.getBoolean("enabled", false))
        // The failure must come before the latest link is made.
        assertFalse(File(dvrDir(), "latest").exists())
        assertEquals("Setup DVR Engine", step.actions[0].title)
        assertEquals(View.GONE, progressBar(step).visibility)

        // A retry on the same step with the unaltered release; download rewrites the altered file
        // in place.
        setUp(release, step) { it.actions[0].title == "Enable DVR" }
        assertTrue(prefs.getBoolean("installed", false))
    }

    /** Robolectric lists no service by itself: report DVRService as running. */
    private fun reportServiceRunning() {
        val info = ActivityManager.RunningServiceInfo()
        info.service = ComponentName(app, DVRService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
    }

    /** Opens the welcome screen with the engine installed and DVRService reported running. */
    private fun openInstalled(enabled: Boolean): DVRInstallerStep {
        prefs.edit().putBoolean("installed", true).putBoolean("enabled", enabled).commit()
        reportServiceRunning()
        return openWelcomeScreen()
    }

    @Test
    fun enableStartsTheService() {
        val step = openInstalled(enabled = false)
        assertEquals("Enable DVR", step.actions[0].title)

        step.onGuidedActionClicked(step.actions[0])

        assertTrue(prefs.getBoolean("enabled", false))
        assertEquals(DVRService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("DVR Enabled", step.actions[0].title)
    }

    @Test
    fun statusShowsTheServerAddressAndDisableStopsTheService() {
        val step = openInstalled(enabled = true)
        val action = step.actions[0]
        assertEquals("DVR Enabled", action.title)
        assertEquals(listOf("Network Server Active", "Disable DVR"), action.subActions.map { it.title })
        // Any dotted four-part address followed by port 8089.
        assertTrue(action.subActions[0].description.matches(Regex("http://\\d+\\.\\d+\\.\\d+\\.\\d+:8089/")))

        // Returning true from onSubGuidedActionClicked lets leanback close the sub-action list.
        assertTrue(step.onSubGuidedActionClicked(action.subActions[1]))
        assertFalse(prefs.getBoolean("enabled", true))
        assertEquals(DVRService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The title changes later, through the main looper, so it is polled rather than asserted
        // at once.
        waitUntil { step.actions[0].title == "Enable DVR" }
    }

    @Test
    fun serverActiveOpensTheServerPage() {
        val step = openInstalled(enabled = true)
        val server = step.actions[0].subActions[0]

        step.onSubGuidedActionClicked(server)

        val intent = shadowOf(step.requireActivity()).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup()
        val view = web.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(server.description, shadowOf(view).lastLoadedUrl)
        // WebActivity must load the server page again on resume, so after a detour to about:blank
        // the last loaded URL is the server's once more.
        view.loadUrl("about:blank")
        web.pause().resume()
        assertEquals(server.description, shadowOf(view).lastLoadedUrl)
    }
}
