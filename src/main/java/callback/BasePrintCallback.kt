package callback

// What the printer service calls back while it runs a job.
abstract class BasePrintCallback {
    abstract fun onRunResult(isSuccess: Boolean)

    abstract fun onReturnString(msg: String?)

    /**
     * The code is carried into the reply's errorCode, as in embedded_exception_2.
     */
    abstract fun onRaiseException(code: Int, msg: String?)

    abstract fun onPrintResult(code: Int, msg: String?)
}
