/*
 * Drives the device's embedded receipt printer through a bound AIDL service and turns ticket
 * descriptions into print jobs. Each job goes through withEmbeddedPrinter. That method runs the
 * job at once if woyouService is set; otherwise it queues the job in pendingRequests and starts a
 * bind if none is under way. Ticket items are maps of text, align and size. Their text is
 * normalized to uppercase ASCII, then rendered either as ESC/POS bytes by buildTicket or as
 * grouped text lines by buildLines. Each UI request shares a BooleanRef flag and a ReplyTimeout
 * posted on the main handler, so whichever reply path runs first answers and later ones return
 * early. Lifecycle hooks hold a Wi-Fi multicast lock and run a throttled diagnostic print when an
 * intent with a specific action arrives.
 */
package com.quasario.restaurants

import aidl.IWoyouService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import app.printer.EmbeddedDocumentPrintCallback
import app.printer.EmbeddedPrintCallback
import base.BaseActivity
import channel.ResultCallback
import printer.BindConnection
import printer.PendingRequest
import printer.PrintLine
import printer.ReplyTimeout
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

class MainActivity : BaseActivity() {
    companion object {
        private const val TAG = "TableVertePrinter"

        /**
         * Tried in this order as explicit components of the service package when binding; the
         * first successful bindService stops the loop, and an implicit intent is used only if none
         * succeeds.
         */
        val SERVICE_CLASS_NAMES = listOf(
            "sunmi.inner.pkg.service.PrinterService",
            "woyou.aidlservice.jiuiv5.WoyouService"
        )

        // Each reply helper answers only once and cancels its pending timeout.
        fun completeOnce(
            done: Ref.BooleanRef,
            activity: MainActivity,
            timeout: ReplyTimeout,
            result: ResultCallback,
            payload: Map<String, Any?>
        ) {
            // The flag is checked and set before anything is posted, so a second caller returns
            // here. Removing the timeout from the handler stops ReplyTimeout from answering again
            // later. The payload is delivered on the UI thread whatever thread called this.
            if (done.element) return
            done.element = true
            activity.handler.removeCallbacks(timeout)
            activity.runOnUiThread { result.success(payload) }
        }

        /**
         * Same guard as completeOnce: flag, cancel the timeout, answer once on the UI thread.
         */
        fun replyOnce(
            done: Ref.BooleanRef,
            activity: MainActivity,
            timeout: ReplyTimeout,
            result: ResultCallback,
            payload: Map<String, Any?>
        ) {
            if (done.element) return
            done.element = true
            activity.handler.removeCallbacks(timeout)
            activity.runOnUiThread { result.success(payload) }
        }

        /**
         * Takes a plain Runnable, so any timeout posted on the activity handler can be cancelled
         * through this guard.
         */
        fun deliverOnce(
            done: Ref.BooleanRef,
            activity: MainActivity,
            timeout: Runnable,
            result: ResultCallback,
            payload: Map<String, Any?>
        ) {
            if (done.element) return
            done.element = true
            activity.handler.removeCallbacks(timeout)
            activity.runOnUiThread { result.success(payload) }
        }

        /**
         * Maps printer status codes to user-facing messages; any code not listed, and null, gives
         * null.
         */
        fun embeddedPrinterErrorMessage(code: Int?): String? {
            return when (code) {
                3 -> "Communication anormale avec l'imprimante integree."
                4 -> "L'imprimante integree n'a plus de papier."
                5 -> "L'imprimante integree est en surchauffe."
                6 -> "Le capot de l'imprimante integree est ouvert."
                7 -> "Le massicot de l'imprimante integree est bloque."
                505 -> "Imprimante integree non detectee par le service Sunmi."
                507 -> "Echec de mise a jour du firmware de l'imprimante integree."
                else -> null
            }
        }

        fun normalizeText(text: String): String {
            // Unifies line endings, drops invisible and replacement characters, and maps
            // typographic punctuation and the euro sign to ASCII before accents are stripped.
            val replaced = text
                .replace("\r\n", "\n")
                .replace("\r", "\n")
                .replace("\uFEFF", "")
                .replace("\u200B", "")
                .replace("\u200C", "")
                .replace("\u200D", "")
                .replace("\u2060", "")
                .replace("\uFFFD", "")
                .replace('\u00A0', ' ')
                .replace('\u2019', '\'')
                .replace('\u2018', '\'')
                .replace('\u201C', '"')
                .replace('\u201D', '"')
                .replace('\u2013', '-')
                .replace('\u2014', '-')
                .replace('\u2022', '-')
                .replace("\u20AC", "EUR")

            // NFKD splits an accented letter into its base letter plus combining marks, and the
            // \p{M} pass removes the marks, so "é" becomes "e".
            val stripped = Normalizer.normalize(replaced, Normalizer.Form.NFKD)
                .replace(Regex("\\p{M}+"), "")

            // Control characters other than newline are removed, text is uppercased, and anything
            // outside the allowed ASCII set becomes a space. Uppercasing comes before the filter
            // so lowercase letters survive. Example: "Café – 3€" becomes "CAFE - 3EUR". Letters
            // with no ASCII base turn into spaces, and trim also drops leading and trailing
            // newlines.
            return stripped
                .replace(Regex("[\\u0000-\\u001F&&[^\\n]]"), "")
                .uppercase()
                .replace(Regex("[^A-Z0-9 \\-\\+=/:\\.,\\(\\)'\"&_\\n]"), " ")
                .trim()
        }

        fun finishWithResult(
            done: Ref.BooleanRef,
            activity: MainActivity,
            timeout: ReplyTimeout,
            result: ResultCallback,
            payload: Map<String, Any?>
        ) {
            if (done.element) return
            done.element = true
            activity.handler.removeCallbacks(timeout)
            activity.runOnUiThread { result.success(payload) }
        }

        /**
         * Produces one ESC/POS byte stream for the whole ticket. Every item sets its own alignment
         * and size before its text, so items never inherit settings from the previous one.
         */
        fun buildTicket(paperWidth: String, lines: List<Map<String, Any?>>): ByteArray {
            val out = ByteArrayOutputStream()
            // Each Int is cut to its low byte by toByte.
            fun write(vararg bytes: Int) {
                out.write(bytes.map { it.toByte() }.toByteArray())
            }

            // Initialise printer, select code page 0, reset alignment and size.
            write(0x1B, 0x40)
            write(0x1B, 0x74, 0x00)
            write(0x1B, 0x61, 0x00)
            write(0x1D, 0x21, 0x00)

            // Missing keys fall back to size "normal", empty text and align "left".
            lines.forEach { item ->
                val rawSize = item["size"]?.toString() ?: "normal"
                val rawText = normalizeText(item["text"]?.toString() ?: "")
                val align = (item["align"]?.toString() ?: "left").trim().lowercase()

                // Alignment is trimmed and lowercased here; any unknown value prints left-aligned.
                val alignByte = when (align) {
                    "center" -> 0x01
                    "right" -> 0x02
                    else -> 0x00
                }
                write(0x1B, 0x61, alignByte)

                // "small" and "xsmall" get the same size byte as normal text.
                val sizeByte = when (rawSize.trim().lowercase()) {
                    "large", "l" -> 0x01
                    "xl", "xlarge" -> 0x11
                    else -> 0x00
                }
                write(0x1D, 0x21, sizeByte)

                // Small and xsmall print in the normal font, so they wrap at its width.
                val widthLimit = charsPerLine(paperWidth, if (sizeByte == 0x00) "normal" else rawSize)
                // The already-normalized text is trimmed again before wrapping.
                val trimmed = rawText.trim()
                // Empty text still prints one blank line, so spacer items keep their height.
                val linesToPrint = if (trimmed.isEmpty()) {
                    listOf("")
                } else if (trimmed.all { it == trimmed[0] } && (trimmed[0] == '-' || trimmed[0] == '=')) {
                    listOf(trimmed[0].toString().repeat(widthLimit))
                } else if (trimmed.length <= widthLimit) {
                    listOf(trimmed)
                } else {
                    val wrapped = mutableListOf<String>()
                    var remaining = trimmed
                    while (remaining.length > widthLimit) {
                        // Cuts at the last space at or before widthLimit, or hard-cuts at
                        // widthLimit if there is none past index 0. With width 16, "SALADE NICOISE
                        // MAISON" gives "SALADE NICOISE" and then "MAISON".
                        val cut = remaining.lastIndexOf(' ', widthLimit).takeIf { it > 0 } ?: widthLimit
                        wrapped.add(remaining.substring(0, cut).trim())
                        remaining = remaining.substring(cut).dropWhile { it.isWhitespace() }
                    }
                    if (remaining.isNotEmpty()) wrapped.add(remaining)
                    wrapped
                }

                for (line in linesToPrint) {
                    // After normalizeText only ASCII remains, so each character is one byte and
                    // the character widths used above match the bytes sent.
                    out.write(line.toByteArray(Charsets.UTF_8))
                    out.write('\n'.code)
                }
            }

            // Restores left alignment and default size so later raw jobs start from a known state;
            // the four line feeds advance the paper past the cutter area.
            write(0x1B, 0x61, 0x00) // left
            write(0x1D, 0x21, 0x00) // default size
            write(0x0A, 0x0A, 0x0A, 0x0A)
            return out.toByteArray()
        }

        /**
         * Groups consecutive items sharing alignment and font size into one PrintLine whose text
         * holds each item followed by a newline.
         */
        fun buildLines(paperWidth: String, lines: List<Map<String, Any?>>): ArrayList<PrintLine> {
            val outputLines = ArrayList<PrintLine>()
            var currentAlign: Int? = null
            var currentSize: Float? = null
            var buffer = StringBuilder()

            fun flushLine() {
                val align = currentAlign
                val size = currentSize
                // Nothing is emitted before the first item sets align and size, and an empty
                // buffer is skipped.
                if (align == null || size == null || buffer.isEmpty()) return
                outputLines.add(PrintLine(align, size, buffer.toString()))
                buffer = StringBuilder()
            }

            lines.forEach { item ->
                val rawText = normalizeText(item["text"]?.toString() ?: "")
                val align = item["align"]?.toString() ?: "left"
                // Only the exact string "center" centers. "right", other values and differently
                // cased or spaced text all print left-aligned, unlike buildTicket.
                val alignValue = if (align == "center") 1 else 0

                val sizeName = item["size"]?.toString() ?: "normal"
                // Font sizes in points, slightly smaller on 58mm paper than on any other width.
                val sizeValue = when (sizeName.trim().lowercase()) {
                    "large", "l" -> if (paperWidth.equals("58mm", true)) 31f else 33f
                    "xlarge", "xl" -> if (paperWidth.equals("58mm", true)) 38f else 40f
                    "small", "s" -> if (paperWidth.equals("58mm", true)) 20f else 22f
                    "xsmall", "xs" -> if (paperWidth.equals("58mm", true)) 14f else 15f
                    else -> if (paperWidth.equals("58mm", true)) 28f else 30f
                }

                // A change in either alignment or size closes the current group. On 58mm, a large
                // centered title followed by two normal left lines gives (1, 31f, "TITLE\n") and
                // (0, 28f, "A\nB\n").
                if (currentAlign == null || currentAlign != alignValue || currentSize == null || currentSize != sizeValue) {
                    flushLine()
                    currentAlign = alignValue
                    currentSize = sizeValue
                }

                // Empty text still adds a newline, so blank lines survive inside a group.
                buffer.append(if (rawText.isNotEmpty()) rawText + "\n" else "\n")
            }

            // Emits the last group, which no later change would flush.
            flushLine()
            return outputLines
        }

        /**
         * Characters per line for the ESC/POS path: 58mm has its own table and every other width
         * uses the wider one. Normal text is 32 or 48 characters.
         */
        fun charsPerLine(paperWidth: String, sizeName: String): Int {
            val sizeKey = sizeName.trim().lowercase()
            return if (paperWidth.equals("58mm", true)) {
                when (sizeKey) {
                    "xl", "xlarge" -> 12
                    "large", "l" -> 16
                    "small", "s" -> 36
                    "xsmall", "xs" -> 40
                    else -> 32
                }
            } else {
                when (sizeKey) {
                    "xl", "xlarge" -> 18
                    "large", "l" -> 24
                    "small", "s" -> 54
                    "xsmall", "xs" -> 60
                    else -> 48
                }
            }
        }

        /**
         * Returns the first IPv4 address, in interface enumeration order, on an interface that is
         * up and not loopback. Loopback and 169.254 link-local addresses are skipped; any
         * exception gives null.
         */
        fun localIpv4Address(wifiOnly: Boolean): String? {
            return try {
                NetworkInterface.getNetworkInterfaces()
                    ?.toList()
                    ?.asSequence()
                    ?.filter { it.isUp && !it.isLoopback }
                    ?.filter { intf ->
                        val interfaceName = intf.name.orEmpty().lowercase()
                        // wifiOnly keeps only interfaces whose names look like Wi-Fi; otherwise
                        // every interface except tun ones is accepted.
                        if (wifiOnly) {
                            interfaceName.startsWith("wlan") ||
                                interfaceName.startsWith("wifi") ||
                                interfaceName.contains("wi-fi")
                        } else {
                            !interfaceName.startsWith("tun")
                        }
                    }
                    ?.flatMap { intf ->
                        intf.inetAddresses.toList()
                            .filterIsInstance<Inet4Address>()
                            .filter { !it.isLoopbackAddress }
                            .filter { !it.hostAddress.startsWith("169.254.") }
                            .asSequence()
                    }
                    ?.firstOrNull()
                    ?.hostAddress
            } catch (_: Exception) {
                null
            }
        }

        // Raw AIDL transactions sent to the Sunmi printer service, each one allowed to fail.
        fun resetPrinter(printer: IWoyouService) {
            // Each raw transaction sits in its own try, so a failure in one step does not stop the
            // later steps or reach the caller. Parcels are recycled in finally even when transact
            // throws. readException rethrows a remote failure, which is then swallowed.
            try {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService")
                    data.writeInt(0)
                    printer.asBinder().transact(26, data, reply, 0)
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            } catch (_: Exception) {}

            try {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService")
                    data.writeStrongInterface(null)
                    printer.asBinder().transact(4, data, reply, 0)
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            } catch (_: Exception) {}

            try {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService")
                    printer.asBinder().transact(28, data, reply, 0)
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            } catch (_: Exception) {}

            // Mode and density are set through the typed interface, and each call is likewise
            // allowed to fail.
            try { printer.setMode(0) } catch (_: Exception) {}
            try { printer.setDensity(22f) } catch (_: Exception) {}
        }

    }

    /**
     * Main-looper handler: every reply timeout and queue timeout is posted here, and the reply
     * helpers remove them from here.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Created on first acquireMulticastLock and kept for reuse; released in onDestroy.
     */
    var multicastLock: WifiManager.MulticastLock? = null
    /**
     * When non-null, withEmbeddedPrinter runs jobs directly instead of queuing them; onDestroy
     * clears it.
     */
    var woyouService: IWoyouService? = null
    /**
     * Together with isBound, this stops withEmbeddedPrinter from starting a second bind while one
     * is in progress or held.
     */
    var isBinding = false
    var isBound = false
    /**
     * Time of the last failed bind. New requests fail at once for 15 s after it.
     */
    var lastFailureTime = 0L
    /**
     * Debounces diagnostic prints to at most one per 3 s.
     */
    var lastDiagnosticTime = 0L
    /**
     * Jobs waiting for the service. Entries leave through their own 5 s timeout or through
     * notifyPending.
     */
    val pendingRequests = ArrayList<PendingRequest>()

    val connection = BindConnection(this)

    fun isUnsupportedContent(message: String?): Boolean {
        // Null or blank messages are never unsupported; otherwise both phrases must appear,
        // compared case-insensitively.
        if (message.isNullOrBlank()) return false
        val lower = message.trim().lowercase()
        return lower.contains("illegal content") && lower.contains("empty content")
    }

    fun notifyPending(message: String) {
        // The list is copied and cleared before callbacks run, so a callback that queues a new
        // request keeps it. The 5 s queue timeouts still fire later but find nothing to remove, so
        // no error is reported twice.
        val queued = pendingRequests.toList()
        pendingRequests.clear()
        queued.forEach { it.onError(message) }
    }

    fun isSunmiLike(): Boolean {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val brand = Build.BRAND.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val joined = listOf(manufacturer, brand, model).joinToString(" ").uppercase()

        // True if the service package is installed, or if manufacturer, brand and model joined
        // contain SUNMI, V2 or T2. Any model name containing "V2" or "T2" therefore matches.
        return isSunmiInstalled() ||
            manufacturer.startsWith("SUNMI", ignoreCase = true) ||
            brand.startsWith("SUNMI", ignoreCase = true) ||
            joined.contains("SUNMI") ||
            joined.contains("V2") ||
            joined.contains("T2")
    }

    fun isSunmiDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val brand = Build.BRAND.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val joined = listOf(manufacturer, brand, model).joinToString(" ").uppercase()

        // Same test as isSunmiLike apart from the prefix checks, which the SUNMI substring test
        // already covers.
        return isSunmiInstalled() ||
            joined.contains("SUNMI") ||
            joined.contains("V2") ||
            joined.contains("T2")
    }

    fun withEmbeddedPrinter(
        onReady: (IWoyouService) -> Unit,
        onError: (String) -> Unit
    ) {
        val printer = woyouService
        if (printer != null) {
            try {
                // Only RemoteException is turned into an error message; any other exception from
                // the job reaches the caller.
                onReady(printer)
            } catch (_: RemoteException) {
                onError("Erreur de liaison avec l'imprimante integree.")
            }
            return
        }

        val request = PendingRequest(onReady = onReady, onError = onError)
        // The request is found by identity of both lambdas. If it was already served or notified,
        // nothing is removed and no error is sent.
        val timeoutRunnable = Runnable {
            if (pendingRequests.removeAll { it.onReady === onReady && it.onError === onError }) {
                onError("Impression integree trop lente. Reessayez.")
            }
        }
        pendingRequests.add(request)
        // A queued job waits at most 5 s for the service, which is inside the 20 s reply timeout
        // of runOnPrinter.
        handler.postDelayed(timeoutRunnable, 5000)

        // If a bind is already in progress or held, the request just waits in the queue.
        if (!isBinding && !isBound) {
            // A missing service package fails every queued request and also starts the 15 s
            // backoff.
            if (!isSunmiInstalled()) {
                lastFailureTime = System.currentTimeMillis()
                notifyPending("Service Sunmi introuvable sur cet appareil.")
                return
            }

            val now = System.currentTimeMillis()
            // Backoff example: after a failure at t=0, a request at t=10000 is rejected and one at
            // t=15000 tries to bind again.
            if (lastFailureTime > 0 && now - lastFailureTime < 15000) {
                notifyPending("Service Sunmi indisponible temporairement. Reessayez dans quelques secondes.")
                return
            }

            isBinding = true
            try {
                val baseIntent = Intent().apply {
                    setPackage("woyou.aidlservice.jiuiv5")
                    action = "woyou.aidlservice.jiuiv5.IWoyouService"
                }

                var started = false
                for (className in SERVICE_CLASS_NAMES) {
                    val explicitIntent = Intent(baseIntent).apply {
                        component = ComponentName("woyou.aidlservice.jiuiv5", className)
                    }
                    try {
                        started = bindService(explicitIntent, connection, Context.BIND_AUTO_CREATE)
                    } catch (_: Exception) {
                        started = false
                    }
                    if (started) break
                }
                if (!started) {
                    started = bindService(baseIntent, connection, Context.BIND_AUTO_CREATE)
                }
                // isBound here records only that bindService returned true; isBinding stays true
                // on this path.
                isBound = started
                if (!isBound) {
                    isBinding = false
                    lastFailureTime = System.currentTimeMillis()
                    notifyPending("Impossible de se connecter a l'imprimante integree.")
                }
            } catch (_: Exception) {
                isBinding = false
                isBound = false
                lastFailureTime = System.currentTimeMillis()
                notifyPending("Erreur de liaison avec l'imprimante integree.")
            }
        }
    }

    // Jobs for the app's UI side: each is answered once through result, by the printer's callback,
    // the printer's absence or the reply timeout.
    fun printNativeTest(result: ResultCallback) =
        runOnPrinter(result, "embedded_native_timeout") { printer, done, timeout ->
            printer.printSelfTest(EmbeddedPrintCallback(done, this, timeout, result, 0))
        }

    fun printEmbeddedTicket(paperWidth: String, lines: List<Map<String, Any?>>, result: ResultCallback) =
        runOnPrinter(result, "embedded_timeout") { printer, done, timeout ->
            printer.sendRawData(buildTicket(paperWidth, lines), EmbeddedPrintCallback(done, this, timeout, result, 1))
        }

    fun triggerBuzzer(result: ResultCallback) =
        runOnPrinter(result, "embedded_buzzer_timeout") { printer, done, timeout ->
            printer.soundBuzzer(EmbeddedPrintCallback(done, this, timeout, result, 2))
        }

    // kind: 0 = buffered text ticket, anything else = ESC/POS ticket
    fun printDocument(paperWidth: String, lines: List<Map<String, Any?>>, kind: Int, result: ResultCallback) =
        runOnPrinter(result, "embedded_document_timeout") { printer, done, timeout ->
            val callback = EmbeddedDocumentPrintCallback(done, this, timeout, result, kind)
            // kind 0 queues each grouped line with addText and prints them with commitBuffer;
            // other kinds send buildTicket bytes. Either way the callback answers through the
            // shared done flag.
            if (kind == 0) {
                buildLines(paperWidth, lines).forEach { printer.addText(it.align, it.size, it.text) }
                printer.commitBuffer(callback)
            } else {
                printer.sendRawData(buildTicket(paperWidth, lines), callback)
            }
        }

    /**
     * The 20 s reply timeout is posted before the printer is even requested, so it also covers
     * time spent waiting for the bind. The job receives done and timeout so its callback can use
     * the same once-only guard, and a printer error answers with success false and the message.
     */
    private fun runOnPrinter(
        result: ResultCallback,
        timeoutCode: String,
        job: (IWoyouService, Ref.BooleanRef, ReplyTimeout) -> Unit
    ) {
        val done = Ref.BooleanRef()
        val timeout = ReplyTimeout(done, this, result, timeoutCode)
        handler.postDelayed(timeout, 20000)
        withEmbeddedPrinter(
            onReady = { printer -> job(printer, done, timeout) },
            onError = { message ->
                completeOnce(done, this, timeout, result, mapOf("success" to false, "message" to message))
            }
        )
    }

    fun isSunmiInstalled(): Boolean {
        // Any lookup failure, such as the package not being found, counts as not installed; API 33
        // and later need the PackageInfoFlags overload.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    "woyou.aidlservice.jiuiv5",
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo("woyou.aidlservice.jiuiv5", 0)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The lock is not reference counted, so repeated onResume calls never stack acquisitions and
     * one release frees it. Returns false when WifiManager is unavailable or any call throws.
     */
    fun acquireMulticastLock(): Boolean {
        return try {
            val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
                ?: return false
            if (multicastLock == null) {
                multicastLock = wifiManager
                    .createMulticastLock("table_verte_pos_lan")
                    .apply { setReferenceCounted(false) }
            }
            val lock = multicastLock ?: return false
            if (!lock.isHeld) lock.acquire()
            true
        } catch (_: Exception) {
            false
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent lets the following onResume see this intent too; the 3 s debounce keeps that
        // second call from printing again.
        setIntent(intent)
        handleDiagnosticIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        acquireMulticastLock()
        handleDiagnosticIntent(intent)
    }

    fun handleDiagnosticIntent(intent: Intent?) {
        // Only the diagnostic action is handled; every other intent is ignored.
        if (intent?.action != "com.quasario.restaurants.PRINT_EMBEDDED_DIAGNOSTIC") {
            return
        }

        val now = System.currentTimeMillis()
        // A second diagnostic within 3 s of the last one is ignored.
        if (now - lastDiagnosticTime < 3000) {
            return
        }
        lastDiagnosticTime = now

        Log.i(TAG, "Starting embedded printer diagnostic")

        val lines = listOf(
            mapOf(
                "text" to "TABLE VERTE",
                "align" to "center",
                "size" to "large"
            ),
            mapOf(
                "text" to "DIAGNOSTIC SUNMI",
                "align" to "center",
                "size" to "normal"
            ),
            mapOf(
                "text" to "PRINT RAW ESC/POS",
                "align" to "center",
                "size" to "normal"
            ),
            mapOf(
                "text" to SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date()),
                "align" to "center",
                "size" to "small"
            ),
            mapOf(
                "text" to "------------------------------",
                "align" to "left",
                "size" to "normal"
            ),
            mapOf(
                "text" to "SI CE TICKET SORT, LE RAW SUNMI FONCTIONNE.",
                "align" to "left",
                "size" to "normal"
            )
        )

        // The diagnostic always renders for 58mm paper and resets the printer first. Its raw data
        // is sent without a print callback, so only a failure to get the printer is logged.
        withEmbeddedPrinter(
            onReady = { printer ->
                resetPrinter(printer)
                printer.sendRawData(buildTicket("58mm", lines))
            },
            onError = { message ->
                Log.e(TAG, "Embedded printer diagnostic failed: $message")
            }
        )
    }

    override fun onDestroy() {
        // Only a bind that bindService accepted is undone, and errors from unbinding are ignored.
        if (isBound) {
            try {
                unbindService(connection)
            } catch (_: Exception) {
            }
        }
        woyouService = null
        isBound = false
        isBinding = false
        // Fails every queued job before the activity goes, so no caller waits for a service that
        // will not arrive.
        notifyPending("Liaison imprimeur integree fermee.")
        try {
            multicastLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {
        }
        super.onDestroy()
    }
}
