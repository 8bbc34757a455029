/*
 * Drives the two embedded print callbacks by hand, as the printer service would, and checks the
 * reply map each request gets. A ReplyTimeout and a callback share one done flag, and the looper
 * is then idled past the timeout's delay. So each test shows which callback call answers the
 * request, with what message and error or warning code, and that nothing answers it a second time.
 */
package com.quasario.restaurants

import android.os.Looper
import app.printer.EmbeddedDocumentPrintCallback
import app.printer.EmbeddedPrintCallback
import callback.BasePrintCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import printer.ReplyTimeout
import java.time.Duration
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class CallbackRulesTest {
    /**
     * setup() runs create, start and resume, so the activity's handler is live for the posted
     * timeouts.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Only this exact service text turns a failed self-test code into a success; other text with
     * the same code still fails.
     */
    private val warning = "Illegal content: empty content"

    // Runs the calls on a fresh request as the service would, and gives every reply it got.
    private fun replies(kind: Int, document: Boolean = false, calls: (BasePrintCallback, ReplyTimeout) -> Unit): List<Map<String, Any?>> {
        // Shared by the timeout and the callback; whichever reaches completeOnce first answers,
        // and the other's reply is dropped, as the last test shows.
        val done = Ref.BooleanRef()
        val replies = ArrayList<Map<String, Any?>>()
        // Its result collects every reply, and "embedded_timeout" is the code a request gets when
        // the timeout answers first.
        val timeout = ReplyTimeout(done, activity, { replies.add(it) }, "embedded_timeout")
        // Posted 20 s ahead; the 30 s idle below lets it run, so a request its callback failed to
        // close would get a second reply.
        activity.handler.postDelayed(timeout, 20000)
        val callback = if (document) {
            // kind picks the message set and code prefix: here 0 gives native self-test codes, 1
            // print codes and 2 and 9 buzzer codes, while documents use "embedded_document_" for
            // both 0 and 1.
            EmbeddedDocumentPrintCallback(done, activity, timeout, timeout.result, kind)
        } else {
            EmbeddedPrintCallback(done, activity, timeout, timeout.result, kind)
        }
        // The calls run on the test thread before the looper moves, so they come before the 20 s
        // timeout.
        calls(callback, timeout)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        return replies
    }

    /**
     * single() throws unless exactly one reply came, so every use also checks the answer-once
     * rule.
     */
    private fun reply(kind: Int, document: Boolean = false, call: (BasePrintCallback) -> Unit) =
        replies(kind, document) { callback, _ -> call(callback) }.single()

    @Test
    fun printResultCodesZeroAndOneSucceedAndOthersFailWithTheirCode() {
        // Code 1 succeeds with no errorCode; code 5 fails and the number is appended:
        // "embedded_print_result_" plus 5.
        assertEquals(mapOf("success" to true, "message" to "Ticket envoye vers l'imprimante integree."), reply(1) { it.onPrintResult(1, null) })
        assertEquals(
            mapOf("success" to false, "message" to "Erreur d'impression integree.", "errorCode" to "embedded_print_result_5"),
            reply(1) { it.onPrintResult(5, null) }
        )
        // Kind 9 swaps in the buzzer message and prefix, so code 3 gives
        // "embedded_buzzer_print_result_3".
        assertEquals(
            mapOf("success" to false, "message" to "Echec du buzzer attache.", "errorCode" to "embedded_buzzer_print_result_3"),
            reply(9) { it.onPrintResult(3, null) }
        )
        // A null exception message falls back to the generic error text.
        assertEquals(
            mapOf("success" to false, "message" to "Erreur d'impression integree.", "errorCode" to "embedded_exception_2"),
            reply(1) { it.onRaiseException(2, null) }
        )
        // A false run result on the buzzer fails with a code that carries no number.
        assertEquals(
            mapOf("success" to false, "message" to "Le buzzer n'a pas repondu.", "errorCode" to "embedded_buzzer_run_failed"),
            reply(2) { it.onRunResult(false) }
        )
    }

    @Test
    fun selfTestTakesAServiceWarningAsSuccess() {
        // The known warning turns code 3 into success, and the service text fills both message and
        // warningMessage.
        assertEquals(
            mapOf("success" to true, "message" to warning, "warningCode" to "embedded_native_print_result_3", "warningMessage" to warning),
            reply(0) { it.onPrintResult(3, warning) }
        )
        // The same code with other text fails, and the service text becomes the message.
        assertEquals(
            mapOf("success" to false, "message" to "Paper jam", "errorCode" to "embedded_native_print_result_3"),
            reply(0) { it.onPrintResult(3, "Paper jam") }
        )
        // For an exception the success message is fixed and the service text moves to
        // warningMessage.
        assertEquals(
            mapOf(
                "success" to true,
                "message" to "Test natif Sunmi imprime avec avertissement du service.",
                "warningCode" to "embedded_native_exception_7",
                "warningMessage" to warning
            ),
            reply(0) { it.onRaiseException(7, warning) }
        )
        assertEquals(
            mapOf("success" to false, "message" to "Erreur pendant le test natif Sunmi.", "errorCode" to "embedded_native_exception_7"),
            reply(0) { it.onRaiseException(7, null) }
        )
        assertEquals("embedded_native_run_failed", reply(0) { it.onRunResult(false) }["errorCode"])
    }

    @Test
    fun documentRunFalseIsOnlyAWarningAndErrorsKeepTheirCode() {
        // For documents a false run result is still success, reported only as a warning.
        assertEquals(
            mapOf(
                "success" to true,
                "message" to "Ticket envoye vers l'imprimante integree via buffer Sunmi.",
                "warningCode" to "embedded_document_run_false",
                "warningMessage" to "Le service Sunmi a renvoye onRunResult=false apres l'envoi du ticket."
            ),
            reply(0, document = true) { it.onRunResult(false) }
        )
        assertEquals(
            mapOf("success" to false, "message" to "Erreur d'impression integree.", "errorCode" to "embedded_document_print_result_2"),
            reply(1, document = true) { it.onPrintResult(2, null) }
        )
        // A non-null service message replaces the generic error text.
        assertEquals(
            mapOf("success" to false, "message" to "Bourrage", "errorCode" to "embedded_document_exception_4"),
            reply(0, document = true) { it.onRaiseException(4, "Bourrage") }
        )
    }

    @Test
    fun eachRequestIsAnsweredOnceWhateverAnswersFirst() {
        // A blank string is skipped; the first non-blank one answers as success, and the later
        // print result is ignored.
        assertEquals(
            listOf(mapOf<String, Any?>("success" to true, "message" to "OK")),
            replies(1) { callback, _ ->
                callback.onReturnString("  ")
                callback.onReturnString("OK")
                callback.onPrintResult(9, "late")
            }
        )
        // A null string is skipped as well.
        assertEquals(
            listOf(mapOf<String, Any?>("success" to true, "message" to "Document OK")),
            replies(1, document = true) { callback, _ ->
                callback.onReturnString(null)
                callback.onReturnString("Document OK")
                callback.onRaiseException(1, "late")
            }
        )
        // Once the timeout has answered, a later success from the service is dropped.
        assertEquals(
            listOf(mapOf<String, Any?>("success" to false, "message" to "L'imprimante integree n'a pas repondu.", "errorCode" to "embedded_timeout")),
            replies(0) { callback, timeout ->
                timeout.run()
                callback.onRunResult(true)
            }
        )
    }
}
