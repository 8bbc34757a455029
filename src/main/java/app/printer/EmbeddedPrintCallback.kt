/*
 * Reports the outcome of three embedded operations: the native self-test, a ticket print and the
 * attached buzzer. Each service callback becomes one reply map, passed to
 * MainActivity.completeOnce with the shared done flag, the ReplyTimeout task and the
 * ResultCallback. kind chooses the messages, the error-code prefixes and which rules apply. Only
 * the self-test asks activity.isUnsupportedContent whether an exception or an unexpected print
 * code may still count as success with a warning. Unlike the document callback, a false run flag
 * is a failure for every kind.
 */
package app.printer

import channel.ResultCallback
import callback.BasePrintCallback
import com.quasario.restaurants.MainActivity
import kotlin.jvm.internal.Ref
import printer.ReplyTimeout
import util.ErrorCodes

// kind: 0 = native Sunmi self-test, 1 = embedded ticket print, anything else = attached buzzer
class EmbeddedPrintCallback(
    @JvmField val done: Ref.BooleanRef,
    @JvmField val activity: MainActivity,
    @JvmField val task: ReplyTimeout,
    @JvmField val reply: ResultCallback,
    @JvmField val kind: Int,
) : BasePrintCallback() {
    /**
     * Each kind turns true into a success with a fixed message and false into a failure with a
     * fixed errorCode. No text from the service is used in this callback.
     */
    override fun onRunResult(isSuccess: Boolean) {
        when (kind) {
            0 -> {
                if (isSuccess) {
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to true,
                            "message" to "Test natif Sunmi imprime.",
                        ),
                    )
                } else {
                    // The errorCode is a fixed string rather than one built by
                    // ErrorCodes.withCode, because this callback receives no service code.
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to false,
                            "message" to "Le test natif Sunmi a ete refuse par l'imprimante.",
                            "errorCode" to "embedded_native_run_failed",
                        ),
                    )
                }
            }

            // kind 1 is the ticket print. Its failure code "embedded_run_failed" differs from the
            // self-test's, so callers can tell the two apart.
            1 -> {
                if (isSuccess) {
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to true,
                            "message" to "Ticket envoye vers l'imprimante integree.",
                        ),
                    )
                } else {
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to false,
                            "message" to "L'imprimante integree a refuse l'impression.",
                            "errorCode" to "embedded_run_failed",
                        ),
                    )
                }
            }

            else -> {
                // Any kind other than 0 or 1, for example 2 or -1, falls into this buzzer branch
                // in every callback.
                if (isSuccess) {
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to true,
                            "message" to "Buzzer declenche.",
                        ),
                    )
                } else {
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to false,
                            "message" to "Le buzzer n'a pas repondu.",
                            "errorCode" to "embedded_buzzer_run_failed",
                        ),
                    )
                }
            }
        }
    }

    /**
     * One failure path exists per kind. Only the self-test treats an exception as success, and
     * only when the activity's isUnsupportedContent accepts the message. A print or buzzer exception
     * is always reported as a failure.
     */
    override fun onRaiseException(code: Int, msg: String?) {
        when (kind) {
            0 -> {
                    // Some service messages only warn; the self-test still printed
                    if (activity.isUnsupportedContent(msg)) {
                        // The reply message is fixed, while the service text is kept apart as
                        // warningMessage, next to a warningCode built from the exception code.
                        MainActivity.completeOnce(
                            done,
                            activity,
                            task,
                            reply,
                            mapOf(
                                "success" to true,
                                "message" to "Test natif Sunmi imprime avec avertissement du service.",
                                "warningCode" to ErrorCodes.withCode(code, "embedded_native_exception_"),
                                "warningMessage" to msg,
                            ),
                        )
                    } else {
                        // The service message is kept as the reply message when present; the
                        // generic self-test text is used only when msg is null.
                        MainActivity.completeOnce(
                            done,
                            activity,
                            task,
                            reply,
                            mapOf(
                                "success" to false,
                                "message" to (msg ?: "Erreur pendant le test natif Sunmi."),
                                "errorCode" to ErrorCodes.withCode(code, "embedded_native_exception_"),
                            ),
                    )
                }
            }

            // There is no isUnsupportedContent check here, so a message that the self-test would
            // accept still fails a ticket print.
            1 -> {
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to false,
                        "message" to (msg ?: "Erreur d'impression integree."),
                        "errorCode" to ErrorCodes.withCode(code, "embedded_exception_"),
                    ),
                )
            }

            else -> {
                // The buzzer uses its own default message and prefix, so its exceptions stay
                // distinct from print errors.
                MainActivity.completeOnce(
                    done,
                    activity,
                    task,
                    reply,
                    mapOf(
                        "success" to false,
                        "message" to (msg ?: "Erreur de declenchement du buzzer."),
                        "errorCode" to ErrorCodes.withCode(code, "embedded_buzzer_exception_"),
                    ),
                )
            }
        }
    }

    /**
     * All three branches are currently identical. To change one kind's behaviour, edit only its
     * own branch.
     */
    override fun onReturnString(msg: String?) {
        when (kind) {
            0 -> {
                // done is read before completeOnce, so a returned string arriving once the shared
                // flag is true causes no call.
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

            1 -> {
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

            else -> {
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
    }

    override fun onPrintResult(code: Int, msg: String?) {
        when (kind) {
            0 -> {
                // Codes 0 and 1 both count as success. For the self-test, any other code whose
                // message isUnsupportedContent accepts is also reported as success. In that case the
                // code and message are returned as warningCode and warningMessage, and they are
                // null when the code is 0 or 1.
                if (code == 0 || code == 1 || activity.isUnsupportedContent(msg)) {
                    // The warning keys are always in this map, with null values for codes 0 and 1,
                    // while other success maps leave them out. For example, code 0 gives
                    // warningCode null; code 5 with an accepted msg gives success true,
                    // warningCode from withCode(5, "embedded_native_print_result_") and
                    // warningMessage msg.
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to true,
                            "message" to (msg ?: "Test natif Sunmi imprime."),
                            "warningCode" to if (code == 0 || code == 1) null else ErrorCodes.withCode(code, "embedded_native_print_result_"),
                            "warningMessage" to if (code == 0 || code == 1) null else msg,
                        ),
                    )
                } else {
                    // This branch is reached only when the code is not 0 or 1 and
                    // isUnsupportedContent rejects msg. For example, code 5 with a rejected
                    // message fails with the native print-result prefix.
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to false,
                            "message" to (msg ?: "Erreur pendant le test natif Sunmi."),
                            "errorCode" to ErrorCodes.withCode(code, "embedded_native_print_result_"),
                        ),
                    )
                }
            }

            1 -> {
                // For a ticket print, any code other than 0 or 1 is a failure, whatever the
                // message says.
                if (code == 0 || code == 1) {
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to true,
                            "message" to (msg ?: "Ticket envoye vers l'imprimante integree."),
                        ),
                    )
                } else {
                    // For example, code 2 with a null msg gives success false, the generic print
                    // error, and an errorCode from 2 with the "embedded_print_result_" prefix.
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to false,
                            "message" to (msg ?: "Erreur d'impression integree."),
                            "errorCode" to ErrorCodes.withCode(code, "embedded_print_result_"),
                        ),
                    )
                }
            }

            else -> {
                // The buzzer uses the same 0-or-1 success test as the ticket print, with a buzzer
                // default message.
                if (code == 0 || code == 1) {
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to true,
                            "message" to (msg ?: "Buzzer declenche."),
                        ),
                    )
                } else {
                    // The default failure text here differs from the one in onRaiseException for
                    // the buzzer, so the message shows which callback reported the failure.
                    MainActivity.completeOnce(
                        done,
                        activity,
                        task,
                        reply,
                        mapOf(
                            "success" to false,
                            "message" to (msg ?: "Echec du buzzer attache."),
                            "errorCode" to ErrorCodes.withCode(code, "embedded_buzzer_print_result_"),
                        ),
                    )
                }
            }
        }
    }
}
