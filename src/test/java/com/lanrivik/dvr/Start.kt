package com.lanrivik.dvr

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
