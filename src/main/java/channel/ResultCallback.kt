package channel

// Handed in by the app's UI side; each request is answered once through success.
fun interface ResultCallback {
    /**
     * Payloads in the tests hold success and message, and an errorCode on failure.
     */
    fun success(payload: Map<String, Any?>)
}
