package gmsauth

import android.os.IBinder
import android.util.Log

/** A call on a bound service's binder. */
interface BinderCall<T> {
    fun callService(binder: IBinder): T
}

/** Logs of the auth service calls. */
class AuthLog(private val tag: String) {
    fun warn(message: String) {
        Log.w(tag, message)
    }

    companion object {
        /**
         * One shared logger, so every auth service warning goes under the GoogleAuthUtil tag.
         */
        val logger = AuthLog("GoogleAuthUtil")
    }
}
