package com.quasario.restaurants

import android.content.ComponentName
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

// The start: Robolectric plays the Android host and launches the app as the launcher would.
// Run with the README's start command; the plain test command leaves it out.
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.quasario.restaurants")
        val activityInfo = RuntimeEnvironment.getApplication().packageManager
            .queryIntentActivities(launcher, 0).single().activityInfo
        println("launcher resolves to ${activityInfo.name}")

        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher.setComponent(ComponentName(activityInfo.packageName, activityInfo.name)))
        val activity = controller.create().get()
        println("MainActivity created")
        controller.start().resume()
        println("MainActivity resumed, multicast lock held: ${activity.multicastLock?.isHeld}")
        controller.pause().stop().destroy()
        println("MainActivity destroyed, multicast lock held: ${activity.multicastLock?.isHeld}")
    }
}
