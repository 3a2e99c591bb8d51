package plugin

/** A method channel call: its [method] and [arguments]. */
class Call(val method: String, val arguments: Any?) {
    /** The argument under [key] when the arguments are a map. */
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}

/** Handles the calls of a method channel. */
interface CallHandler {
    fun onMethodCall(call: Call, result: CallResult)
}

/** The method channel's reply to a call. */
interface CallResult
