package support

import plugin.CallResult

/** A reply that a call answers with. */
interface PendingResult : CallResult {
    fun success(result: Any?)

    fun notImplemented()

    fun error(error: Throwable, code: String, message: String?)
}
