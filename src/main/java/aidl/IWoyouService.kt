package aidl

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import callback.BasePrintCallback

// The binder interface of the Sunmi printer service, with the members that the app calls.
interface IWoyouService : IInterface {
    fun setMode(mode: Int)

    fun setDensity(density: Float)

    fun sendRawData(data: ByteArray)

    fun sendRawData(data: ByteArray, callback: BasePrintCallback)

    fun printSelfTest(callback: BasePrintCallback)

    fun soundBuzzer(callback: BasePrintCallback)

    // Adds text in the given alignment and font size to the service's buffer.
    fun addText(align: Int, size: Float, text: String)

    // Prints what the buffer holds and empties it.
    fun commitBuffer(callback: BasePrintCallback)

    abstract class Stub : Binder(), IWoyouService {
        init {
            // attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in
            // asInterface returns it when the binder lives in this process.
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            /**
             * Has to equal the descriptor the binder was attached under, or asInterface gives
             * null.
             */
            const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"

            // Gives the service when it lives in this process; no transaction codes of the remote
            // service are known here, so a remote binder gives null.
            fun asInterface(binder: IBinder?): IWoyouService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IWoyouService
        }
    }
}
