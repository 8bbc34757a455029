package com.quasario.restaurants

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInPrinterService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrintJobsTest {
    /**
     * Field initialisers run in order, so the package and binder exist before setup binds.
     */
    private val service = StandInPrinterService.install(RuntimeEnvironment.getApplication())
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val replies = ArrayList<Map<String, Any?>>()
    private val lines = listOf(
        mapOf("text" to "Table 4", "align" to "center", "size" to "large"),
        mapOf("text" to "1 Cafe", "align" to "left", "size" to "normal")
    )

    /**
     * Idles 30 s so any timeout would also fire, then gives all replies collected so far.
     */
    private fun idle(): List<Map<String, Any?>> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        return replies
    }

    @Test
    fun selfTestPrintsAndAnswersOnce() {
        activity.printNativeTest { replies.add(it) }
        assertEquals(listOf(mapOf("success" to true, "message" to "Test natif Sunmi imprime.")), idle())
        assertEquals(1, service.selfTests)
    }

    @Test
    fun ticketReachesThePrinterAsEscPos() {
        activity.printEmbeddedTicket("58mm", lines) { replies.add(it) }
        assertEquals(listOf(mapOf("success" to true, "message" to "Ticket envoye vers l'imprimante integree.")), idle())
        // The bytes sent are exactly buildTicket's output for the same paper and lines.
        assertEquals(MainActivity.buildTicket("58mm", lines).toList(), service.rawData.single().toList())
    }

    @Test
    fun buzzerSounds() {
        activity.triggerBuzzer { replies.add(it) }
        assertEquals(listOf(mapOf("success" to true, "message" to "Buzzer declenche.")), idle())
        assertEquals(1, service.buzzes)
    }

    @Test
    fun documentPrintsAsBufferedTextOrAsEscPos() {
        // Mode 0 prints through addText and commitBuffer; mode 1 sends raw ESC/POS.
        activity.printDocument("80mm", lines, 0) { replies.add(it) }
        activity.printDocument("80mm", lines, 1) { replies.add(it) }
        assertEquals(
            listOf(
                mapOf("success" to true, "message" to "Ticket envoye vers l'imprimante integree via buffer Sunmi."),
                mapOf("success" to true, "message" to "Ticket envoye vers l'imprimante integree via Sunmi natif.")
            ),
            idle()
        )
        // The one committed buffer equals buildLines, and the only raw block comes from mode 1.
        assertEquals(listOf(MainActivity.buildLines("80mm", lines)), service.committed)
        assertEquals(MainActivity.buildTicket("80mm", lines).toList(), service.rawData.single().toList())
    }

    @Test
    fun withoutTheServiceAJobAnswersOnceWithTheError() {
        // Removing the package after setup makes the next job answer once with the not-found
        // message and no errorCode.
        shadowOf(activity.packageManager).deletePackage(StandInPrinterService.PACKAGE)
        activity.triggerBuzzer { replies.add(it) }
        // The job fails with the not-found message and carries no errorCode.
        assertEquals(listOf(mapOf("success" to false, "message" to "Service Sunmi introuvable sur cet appareil.")), idle())
    }
}
