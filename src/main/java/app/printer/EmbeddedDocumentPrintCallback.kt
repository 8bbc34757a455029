/*
 * Turns the printer service's callbacks for a document print into one reply map per callback,
 * passed to MainActivity.completeOnce with the shared done flag, the ReplyTimeout task and the
 * ResultCallback. kind only changes the log text and the default messages; both branches build
 * maps of the same shape. onRunResult reports success in both branches, adding a warning when the
 * run flag is false. onRaiseException reports failure in both branches, onPrintResult decides by
 * result code, and onReturnString replies only with a non-blank string while done is still false.
 */
package app.printer

import callback.BasePrintCallback
import android.util.Log
import util.ErrorCodes
import channel.ResultCallback
import com.quasario.restaurants.MainActivity
import kotlin.jvm.internal.Ref
import printer.ReplyTimeout

// kind: 0 = buffered text ticket, anything else = ESC/POS ticket
class EmbeddedDocumentPrintCallback(
    @JvmField val done: Ref.BooleanRef,
    @JvmField val activity: MainActivity,
    @JvmField val task: ReplyTimeout,
    @JvmField val reply: ResultCallback,
    @JvmField val kind: Int,
) : BasePrintCallback() {
    /**
     * A false run flag is not a failure here: the reply still has success true and the normal
     * message. Only the added warningCode and warningMessage tell the caller that the service
     * returned false after the ticket was sent.
     */
    override fun onRunResult(isSuccess: Boolean) {
        if (kind == 0) {
            Log.i("DemoBistroPrinter", "Embedded buffered text onRunResult success=$isSuccess")
            if (isSuccess) {
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to true,
                        "message" to "Ticket envoye vers l'imprimante integree via buffer Sunmi.",
                    ),
                )
            } else {
                // This is the success map plus two warning entries, so a caller that reads only
                // success cannot tell it apart from a true run flag.
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to true,
                        "message" to "Ticket envoye vers l'imprimante integree via buffer Sunmi.",
                        "warningCode" to "embedded_document_run_false",
                        "warningMessage" to "Le service Sunmi a renvoye onRunResult=false apres l'envoi du ticket.",
                    ),
                )
            }
        } else {
            // This branch follows the same rules as the kind 0 branch; only the log line and the
            // message text name the ESC/POS path.
            Log.i("DemoBistroPrinter", "Embedded ESC/POS onRunResult success=$isSuccess")
            if (isSuccess) {
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to true,
                        "message" to "Ticket envoye vers l'imprimante integree via Sunmi natif.",
                    ),
                )
            } else {
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to true,
                        "message" to "Ticket envoye vers l'imprimante integree via Sunmi natif.",
                        "warningCode" to "embedded_document_run_false",
                        "warningMessage" to "Le service Sunmi a renvoye onRunResult=false apres l'envoi du ticket.",
                    ),
                )
            }
        }
    }

    /**
     * A returned string becomes the reply message only when it is neither null nor blank and done
     * is still false. An empty or whitespace-only string, or any string that arrives once done is
     * true, is only logged.
     */
    override fun onReturnString(msg: String?) {
        if (kind == 0) {
            Log.i("DemoBistroPrinter", "Embedded buffered text onReturnString value=${msg.orEmpty()}")
            // done is read before completeOnce is called, so once the shared flag is true a
            // returned string leads to no further call.
            if (!done.element && !msg.isNullOrBlank()) {
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to true,
                        "message" to msg,
                    ),
                )
            }
        } else {
            Log.i("DemoBistroPrinter", "Embedded ESC/POS onReturnString value=${msg.orEmpty()}")
            if (!done.element && !msg.isNullOrBlank()) {
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to true,
                        "message" to msg,
                    ),
                )
            }
        }
    }

    /**
     * An exception is a failure for both kinds. A null msg falls back to a generic message, and
     * the errorCode comes from ErrorCodes.withCode with the service code and the
     * "embedded_document_exception_" prefix.
     */
    override fun onRaiseException(code: Int, msg: String?) {
        if (kind == 0) {
            Log.w("DemoBistroPrinter", "Embedded buffered text onRaiseException code=$code msg=${msg.orEmpty()}")
            MainActivity.completeOnce(
                done,
                activity,
                task,
                reply,
                mapOf(
                    "success" to false,
                    "message" to (msg ?: "Erreur d'impression integree."),
                    "errorCode" to ErrorCodes.withCode(code, "embedded_document_exception_"),
                ),
            )
        } else {
            Log.w("DemoBistroPrinter", "Embedded ESC/POS onRaiseException code=$code msg=${msg.orEmpty()}")
            MainActivity.completeOnce(
                done,
                activity,
                task,
                reply,
                mapOf(
                    "success" to false,
                    "message" to (msg ?: "Erreur d'impression integree."),
                    "errorCode" to ErrorCodes.withCode(code, "embedded_document_exception_"),
                ),
            )
        }
    }

    override fun onPrintResult(code: Int, msg: String?) {
        if (kind == 0) {
            Log.i("DemoBistroPrinter", "Embedded buffered text onPrintResult code=$code msg=${msg.orEmpty()}")
            // Codes 0 and 1 both count as success. For example, code 1 with a null msg replies
            // success true with the default buffer message. Code 3 replies success false, with an
            // errorCode built from 3 and the "embedded_document_print_result_" prefix.
            if (code == 0 || code == 1) {
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to true,
                        "message" to (msg ?: "Ticket envoye vers l'imprimante integree via buffer Sunmi."),
                    ),
                )
            } else {
                // The failure message keeps the service text when one is given, so the caller sees
                // both that text and the coded errorCode.
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to false,
                        "message" to (msg ?: "Erreur d'impression integree."),
                        "errorCode" to ErrorCodes.withCode(code, "embedded_document_print_result_"),
                    ),
                )
            }
        } else {
            Log.i("DemoBistroPrinter", "Embedded ESC/POS onPrintResult code=$code msg=${msg.orEmpty()}")
            // The ESC/POS branch uses the same 0-or-1 success test; only the default success
            // message differs from kind 0.
            if (code == 0 || code == 1) {
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to true,
                        "message" to (msg ?: "Ticket envoye vers l'imprimante integree via Sunmi natif."),
                    ),
                )
            } else {
                // This uses the same error prefix as kind 0, so the errorCode alone does not show
                // which ticket path failed.
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to false,
                        "message" to (msg ?: "Erreur d'impression integree."),
                        "errorCode" to ErrorCodes.withCode(code, "embedded_document_print_result_"),
                    ),
                )
            }
        }
    }
}
