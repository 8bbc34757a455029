package com.quasario.restaurants

import aidl.IWoyouService
import android.content.Intent
import android.os.DeadObjectException
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StandInPrinterService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DiagnosticTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * This action starts a diagnostic print both at launch and through onNewIntent.
     */
    private val diagnostic = Intent("com.quasario.restaurants.PRINT_EMBEDDED_DIAGNOSTIC")

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, diagnostic).setup()

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Only log lines holding "failed" count, so progress messages under the same tag are left out.
     */
    private fun errors() = ShadowLog.getLogsForTag("TableVertePrinter").map { it.msg }.filter { it.contains("failed") }

    @Test
    fun diagnosticIntentPrintsTheTicketThroughTheBoundService() {
        val service = StandInPrinterService.install(application)
        launch()
        // idleFor(0) runs work already posted without moving the clock.
        idleFor(0)

        // The diagnostic sets mode 0 and density 22 and sends a single raw ESC/POS block.
        assertEquals(0, service.mode)
        assertEquals(22f, service.density)
        val lines = StandInPrinterService.text(service.rawData.single()).lines()
        assertEquals(listOf("TABLE VERTE", "DIAGNOSTIC SUNMI", "PRINT RAW ESC/POS"), lines.take(3))
        // The fourth line must look like dd/mm/yyyy hh:mm:ss.
        assertTrue(lines[3].matches(Regex("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d")))
        // A 32-dash rule and two text lines, then five empty lines from trailing feeds.
        assertEquals(listOf("-".repeat(32), "SI CE TICKET SORT, LE RAW SUNMI", "FONCTIONNE.", "", "", "", "", ""), lines.drop(4))
    }

    @Test
    fun aSecondIntentWithinThreeSecondsIsIgnored() {
        val service = StandInPrinterService.install(application)
        val activity = launch()
        // A second intent at the same instant is ignored.
        activity.newIntent(diagnostic)
        idleFor(0)
        assertEquals(1, service.rawData.size)
        // Moving the last time back 3 s passes the guard, and with the service already bound the
        // print happens at once without idling.
        activity.get().lastDiagnosticTime -= 3000
        activity.newIntent(diagnostic)
        assertEquals(2, service.rawData.size)
    }

    @Test
    fun aServiceThatDiedIsReportedAsAFailure() {
        val service = StandInPrinterService.install(application)
        val activity = launch()
        idleFor(0)
        // Delegates every call but sendRawData, which throws DeadObjectException; that is reported
        // as a binding error.
        activity.get().woyouService = object : IWoyouService by service {
            override fun sendRawData(data: ByteArray) = throw DeadObjectException()
        }
        activity.get().lastDiagnosticTime -= 3000
        activity.newIntent(diagnostic)
        assertEquals(listOf("Embedded printer diagnostic failed: Erreur de liaison avec l'imprimante integree."), errors())
    }

    @Test
    fun withoutTheServiceNothingIsBoundAndTheFailureHoldsOffRetries() {
        val activity = launch()
        // With no service package the request fails at once and no bind is tried.
        assertEquals(listOf("Embedded printer diagnostic failed: Service Sunmi introuvable sur cet appareil."), errors())
        assertTrue(shadowOf(application).boundServiceConnections.isEmpty())

        val service = StandInPrinterService.install(application)
        activity.get().lastDiagnosticTime -= 3000
        activity.newIntent(diagnostic)
        // Right after a failure the next try is held off, even though the service now exists.
        assertTrue(errors()[1].endsWith("Service Sunmi indisponible temporairement. Reessayez dans quelques secondes."))
        activity.get().lastDiagnosticTime -= 3000
        // Moving lastFailureTime back 15 s lifts the holdoff, so the third intent binds and
        // prints.
        activity.get().lastFailureTime -= 15000
        activity.newIntent(diagnostic)
        idleFor(0)
        assertEquals(1, service.rawData.size)
    }

    @Test
    fun aRefusedBindFailsTheRequest() {
        StandInPrinterService.install(application)
        // bindService now returns false, so the request fails and isBound stays false.
        shadowOf(application).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService")
        val activity = launch()
        assertEquals(listOf("Embedded printer diagnostic failed: Impossible de se connecter a l'imprimante integree."), errors())
        assertEquals(false, activity.get().isBound)
    }

    @Test
    fun requestsQueuedWhileBindingAreServedOnceOnConnect() {
        val service = StandInPrinterService.install(application)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val served = ArrayList<Any>()
        // Both requests come before the service connects: only one bind is made, and both wait in
        // pendingRequests.
        repeat(2) { activity.withEmbeddedPrinter({ served.add(it) }, { served.add(it) }) }
        assertEquals(1, shadowOf(application).boundServiceConnections.size)
        idleFor(10)
        // On connect each queued request gets the service once, and the queue is left empty.
        assertEquals(listOf<Any>(service, service), served)
        assertTrue(activity.pendingRequests.isEmpty())
    }

    @Test
    fun requestsFailAfterFiveSecondsWithoutAServiceAndOnDestroy() {
        StandInPrinterService.install(application)
        // The bind goes through, but the connection gets no usable binder, so requests stay
        // pending.
        shadowOf(application).setComponentNameAndServiceForBindService(null, null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val failed = ArrayList<String>()
        controller.get().withEmbeddedPrinter({}, { failed.add(it) })
        // The second request comes 4 s in; at 5 s only the first has failed, so each request keeps
        // its own deadline.
        idleFor(4)
        controller.get().withEmbeddedPrinter({}, { failed.add(it) })
        idleFor(1)
        assertEquals(listOf("Impression integree trop lente. Reessayez."), failed)
        // Destroy fails the request still waiting and unbinds the connection.
        controller.pause().stop().destroy()
        assertEquals(listOf("Impression integree trop lente. Reessayez.", "Liaison imprimeur integree fermee."), failed)
        assertEquals(listOf(controller.get().connection), shadowOf(application).unboundServiceConnections)
        // The destroyed request's deadline passes without a second failure.
        idleFor(10)
        assertEquals(2, failed.size)
    }
}
