package printer

import channel.ResultCallback
import com.quasario.restaurants.MainActivity
import kotlin.jvm.internal.Ref

// Posted on the activity's handler; answers a request that the printer never answered, once.
class ReplyTimeout(
    val done: Ref.BooleanRef,
    val activity: MainActivity,
    val result: ResultCallback,
    val errorCode: String
) : Runnable {
    override fun run() {
        // done is shared with the printer callback, so whichever answers first gives the only
        // reply and the later call does nothing.
        MainActivity.completeOnce(
            done,
            activity,
            this,
            result,
            mapOf(
                "success" to false,
                "message" to "L'imprimante integree n'a pas repondu.",
                "errorCode" to errorCode
            )
        )
    }
}
