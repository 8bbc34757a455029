/*
 * Prints each step instead of asserting, from launch through the diagnostic intent and the five
 * print jobs to destroy. It shows the multicast lock state, the text each block of raw data puts
 * on paper, the committed buffers and every reply.
 */
package com.quasario.restaurants

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StandInPrinterService

// The start: Robolectric plays the Android host and launches the app as the launcher would.
// Run with the README's start command; the plain test command leaves it out.
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // Sends the app's log lines to standard output next to the printlns.
        ShadowLog.stream = System.out
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.quasario.restaurants")
        // The launcher intent is resolved from the manifest, and its component is set on the
        // intent the activity is built with.
        val activityInfo = RuntimeEnvironment.getApplication().packageManager
            .queryIntentActivities(launcher, 0).single().activityInfo
        println("launcher resolves to ${activityInfo.name}")

        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher.setComponent(ComponentName(activityInfo.packageName, activityInfo.name)))
        val activity = controller.create().get()
        println("MainActivity created")
        // Lock state is printed after resume; StartTest shows it held then.
        controller.start().resume()
        println("MainActivity resumed, multicast lock held: ${activity.multicastLock?.isHeld}")

        // Installed after launch; the diagnostic intent below then prints through it.
        val printer = StandInPrinterService.install(RuntimeEnvironment.getApplication())
        controller.newIntent(Intent("com.quasario.restaurants.PRINT_EMBEDDED_DIAGNOSTIC"))
        shadowOf(Looper.getMainLooper()).idle()
        // The raw data is shown as the text it puts on paper, with ESC/POS commands removed.
        printer.rawData.forEach { println("printer received ${it.size} bytes:\n${StandInPrinterService.text(it)}") }

        val ticket = listOf(
            mapOf("text" to "Table 4", "align" to "center", "size" to "large"),
            mapOf("text" to "2 Café crème   5,00 €", "align" to "left", "size" to "normal")
        )
        activity.printNativeTest { println("self-test reply: $it") }
        activity.printEmbeddedTicket("58mm", ticket) { println("ticket print reply: $it") }
        activity.triggerBuzzer { println("buzzer reply: $it") }
        activity.printDocument("80mm", ticket, 0) { println("document print (buffered text) reply: $it") }
        activity.printDocument("80mm", ticket, 1) { println("document print (ESC/POS) reply: $it") }
        // One idle runs whatever the five jobs posted before the counts are read.
        shadowOf(Looper.getMainLooper()).idle()
        println("printer ran ${printer.selfTests} self-test(s) and sounded the buzzer ${printer.buzzes} time(s)")
        // The first raw block is the diagnostic ticket, already shown above.
        printer.rawData.drop(1).forEach { println("printer received ${it.size} bytes:\n${StandInPrinterService.text(it)}") }
        printer.committed.forEach { println("printer buffer committed:\n${it.joinToString("\n")}") }
        controller.pause().stop().destroy()
        println("MainActivity destroyed, multicast lock held: ${activity.multicastLock?.isHeld}")
    }
}
