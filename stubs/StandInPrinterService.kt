// Stand-in for the Sunmi printer service (package woyou.aidlservice.jiuiv5), the device's own
// service that this machine lacks. It prints nothing: it keeps what it is sent and answers through
// the callback it is given. install() puts it on the Robolectric device.
package stubs

import aidl.IWoyouService
import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageInfo
import callback.BasePrintCallback
import org.robolectric.Shadows.shadowOf
import printer.PrintLine

class StandInPrinterService : IWoyouService.Stub() {
    val rawData = ArrayList<ByteArray>()
    var mode: Int? = null
    var density: Float? = null
    var selfTests = 0
    var buzzes = 0
    val buffer = ArrayList<PrintLine>()
    val committed = ArrayList<List<PrintLine>>()

    override fun setMode(mode: Int) {
        this.mode = mode
    }

    override fun setDensity(density: Float) {
        this.density = density
    }

    override fun sendRawData(data: ByteArray) {
        rawData.add(data)
    }

    override fun sendRawData(data: ByteArray, callback: BasePrintCallback) {
        rawData.add(data)
        callback.onRunResult(true)
    }

    override fun printSelfTest(callback: BasePrintCallback) {
        selfTests++
        callback.onRunResult(true)
    }

    override fun soundBuzzer(callback: BasePrintCallback) {
        buzzes++
        callback.onRunResult(true)
    }

    override fun addText(align: Int, size: Float, text: String) {
        buffer.add(PrintLine(align, size, text))
    }

    override fun commitBuffer(callback: BasePrintCallback) {
        committed.add(buffer.toList())
        buffer.clear()
        callback.onRunResult(true)
    }

    companion object {
        const val PACKAGE = "woyou.aidlservice.jiuiv5"

        // The service's package is installed and every bindService is answered with this binder.
        fun install(application: Application): StandInPrinterService {
            val service = StandInPrinterService()
            shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = PACKAGE })
            shadowOf(application).setComponentNameAndServiceForBindService(ComponentName(PACKAGE, "$PACKAGE.WoyouService"), service)
            return service
        }

        // The text that ESC/POS data puts on paper: ESC @ takes no argument, the other commands
        // sent here (ESC a, ESC t, GS !) take one byte.
        fun text(data: ByteArray): String {
            val out = StringBuilder()
            var i = 0
            while (i < data.size) {
                val byte = data[i].toInt() and 0xFF
                i += when {
                    byte == 0x1B && data.getOrNull(i + 1) == '@'.code.toByte() -> 2
                    byte == 0x1B || byte == 0x1D -> 3
                    else -> 1.also { out.append(byte.toChar()) }
                }
            }
            return out.toString()
        }
    }
}
