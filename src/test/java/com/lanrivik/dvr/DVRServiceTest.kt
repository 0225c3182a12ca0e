/*
 * Starts DVRService with an engine script at latest/channels-dvr and checks it in the foreground:
 * data/engine.log appearing, the name of a mounted volume written under its UUID, the
 * notification's channel and icon, and a held wake lock. A second start command must reuse that
 * wake lock, and destroy must release it and end the process whose pid engine.log holds.
 */
package com.lanrivik.dvr

import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DVRServiceTest {
    @Test
    fun runsTheEngineInTheForegroundUntilDestroyed() {
        // The engine and data/ as setup leaves them, and a storage volume with a UUID.
        val engine = File(dvrDir(), "latest/channels-dvr")
        val standIn = File("stubs/release").walk().first { it.name == engine.name }.readText()
        // As a server's log does, the engine writes more to its output than a pipe holds before it runs on.
        engine.parentFile.mkdirs()
        // Two writes of 1,000,000 zero bytes, to standard output then standard error, go right
        // after the first line, so the script gets further only while both streams are being read.
        engine.writeText(standIn.replaceFirst("\n", "\nhead -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2\n"))
        engine.setExecutable(true)
        File(dvrDir(), "data").mkdirs()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("usb", File("/mnt/usb"), "USB drive", UserHandle.getUserHandleForUid(Process.myUid()), "mounted")
                .setFsUuid("1234-ABCD").build())

        val controller = Robolectric.buildService(DVRService::class.java).create().startCommand(0, 1)
        val trace = File(dvrDir(), "data/engine.log")
        // The engine runs in its own process, so the log is polled.
        waitUntil { trace.exists() && trace.readText().isNotEmpty() }
        assertEquals("USB drive", File(dvrDir(), "data/volname-1234-ABCD").readText())
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("com.lanrivik.dvr", notification.channelId)
        assertEquals(R.drawable.lb_ic_play, notification.smallIcon.resId)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        controller.startCommand(0, 2)
        assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock())

        controller.destroy()
        assertFalse(wakeLock.isHeld)
        // engine.log must hold a single line, a pid, and that process gets ten seconds to exit
        // after destroy.
        val pid = trace.readLines().single().toLong()
        waitUntil { ProcessHandle.of(pid).map { it.isAlive }.orElse(false) == false }
    }
}
