package util

object Checks {
    /** Throws IllegalStateException with [message] when [condition] is false. */
    fun state(message: String?, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}

/** Takes the values handed to it. */
fun interface Receiver<T> {
    fun accept(value: T)
}
