/*
 * Checks that a boot-completed broadcast starts DVRService only when both the installed and
 * enabled preferences are true: each case writes the two flags, broadcasts, runs the main looper
 * and expects DVRService's class name or null as the next started service.
 */
package com.lanrivik.dvr

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootedReceiverTest {
    @Test
    fun bootStartsTheServiceOnlyWhenInstalledAndEnabled() {
        val app = RuntimeEnvironment.getApplication()
        for ((installed, enabled) in listOf(true to false, false to true, true to true)) {
            app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("installed", installed).putBoolean("enabled", enabled).commit()

            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            // The broadcast is delivered on the main looper, so nothing starts until it is idled.
            shadowOf(Looper.getMainLooper()).idle()

            val started = shadowOf(app).nextStartedService?.component?.className
            assertEquals(if (installed && enabled) DVRService::class.java.name else null, started)
        }
    }
}
