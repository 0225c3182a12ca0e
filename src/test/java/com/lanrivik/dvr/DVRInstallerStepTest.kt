package com.lanrivik.dvr

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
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
    private val version = File(release, "latest").readText().trim()

    /** Clicks "Setup DVR Engine" twice with the release host serving the given folder. */
    private fun setUp(served: File, finished: (DVRInstallerStep) -> Boolean): DVRInstallerStep {
        ReleaseHost(served.toPath()).use { host ->
            System.setProperty("installer.host", host.url())
            val step = openWelcomeScreen()
            step.onGuidedActionClicked(step.actions[0])
            step.onGuidedActionClicked(step.actions[0])
            waitUntil { finished(step) }
            return step
        }
    }

    @Test
    fun setupInstallsTheLatestReleaseAndStartsTheService() {
        val step = setUp(release) { it.actions[0].title == "Enable DVR" }

        val engine = File(dvrDir(), "$version/channels-dvr")
        assertEquals(File(release, "$version/android-armv8l/channels-dvr").readText(), engine.readText())
        assertTrue(engine.canExecute())
        assertEquals(File(dvrDir(), version).canonicalFile, File(dvrDir(), "latest").canonicalFile)
        assertTrue(File(dvrDir(), "data").isDirectory)
        assertTrue(prefs.getBoolean("installed", false) && prefs.getBoolean("enabled", false))
        assertEquals(DVRService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Start the DVR engine", step.actions[0].description)
    }

    @Test
    fun setupStopsAtAFileThatFailsItsChecksum() {
        val served = temp.newFolder()
        release.copyRecursively(served)
        File(served, "$version/android-armv8l/channels-dvr").appendText("# altered\n")

        setUp(served) { ShadowLog.getLogsForTag("DVRInstaller").any { it.msg.contains("checksum mismatch") } }

        assertFalse(prefs.getBoolean("installed", false) || prefs.getBoolean("enabled", false))
        assertFalse(File(dvrDir(), "latest").exists())
    }
}
