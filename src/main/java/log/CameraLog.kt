/*
 * Sends debug messages, and error messages with their throwable, to Logcat.
 */
package log

import android.util.Log

object CameraLog {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
