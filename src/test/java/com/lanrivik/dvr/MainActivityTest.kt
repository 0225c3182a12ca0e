/*
 * Launches the welcome screen with all-files access not granted and checks its guidance text, its
 * one Setup action, and that it requests WRITE_EXTERNAL_STORAGE and opens the all-files access
 * settings; after a pause and resume it must request and open neither again.
 */
package com.lanrivik.dvr

import android.Manifest
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun welcomeScreenOffersSetupAndAsksForStorage() {
        val screen = launchWelcomeScreen()
        val step = screen.get().step

        assertEquals("Welcome to", step.guidanceStylist.breadcrumbView.text.toString())
        assertEquals(step.onCreateGuidance(null).title, step.guidanceStylist.titleView.text.toString())
        assertEquals(1, step.actions.size)
        val title = step.getActionItemView(0).findViewById<TextView>(R.id.guidedactions_item_title)
        assertEquals("Setup DVR Engine", title.text.toString())

        val activity = shadowOf(step.requireActivity())
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            activity.lastRequestedPermission.requestedPermissions.toList())
        // Drains every queued activity start until null, since the settings screen need not be the
        // only or first one.
        val started = generateSequence { activity.nextStartedActivity }.map { it.action }.toList()
        assertTrue(started.contains(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))

        // Back from those screens without granting: the welcome screen opens neither again.
        val asked = activity.lastRequestedPermission
        screen.pause().resume()
        // The same request object means no new permission request was made on resume.
        assertSame(asked, activity.lastRequestedPermission)
        assertNull(activity.nextStartedActivity)
    }
}
