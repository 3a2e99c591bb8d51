package tasks

import processing.OutputHandle

/** An action on [target] chosen by [tag]: 12 closes an output. */
class TaggedAction(private val target: Any?, val tag: Int) : Runnable {
    override fun run() {
        when (tag) {
            12 -> (target as OutputHandle).close()
        }
    }
}
