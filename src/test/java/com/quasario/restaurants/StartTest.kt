/*
 * Checks the manifest routes both the launcher intent and the diagnostic action to MainActivity
 * only. It also checks the multicast lock is held once resumed and released on destroy.
 */
package com.quasario.restaurants

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherAndDiagnosticIntentsResolveToMainActivity() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        val intents = listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            Intent("com.quasario.restaurants.PRINT_EMBEDDED_DIAGNOSTIC").addCategory(Intent.CATEGORY_DEFAULT)
        )
        for (intent in intents) {
            // Restricting to the app's package keeps other apps' activities out of the match.
            val found = packageManager.queryIntentActivities(intent.setPackage("com.quasario.restaurants"), 0)
            assertEquals(listOf(MainActivity::class.java.name), found.map { it.activityInfo.name })
        }
    }

    @Test
    fun multicastLockIsHeldWhileResumedAndReleasedOnDestroy() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Kept before destroy so the same lock object is checked after it.
        val lock = controller.get().multicastLock!!
        assertTrue(lock.isHeld)
        controller.pause().stop().destroy()
        assertFalse(lock.isHeld)
    }
}
