package printer

import aidl.IWoyouService
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.quasario.restaurants.MainActivity

class BindConnection(private val activity: MainActivity) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // Cleared before the null check, so a binder that is not this interface still ends the
        // binding state.
        activity.isBinding = false
        // The queued requests stay pending when the binder is not the service.
        val printer = IWoyouService.Stub.asInterface(service) ?: return
        activity.woyouService = printer
        // Copied and cleared first, as notifyPending does, so a request queued by a callback waits
        // for the next pass.
        val queued = activity.pendingRequests.toList()
        activity.pendingRequests.clear()
        queued.forEach { it.onReady(printer) }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Pending requests are left as they are here.
        activity.woyouService = null
    }
}
