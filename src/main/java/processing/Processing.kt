package processing

import android.view.Surface
import util.Receiver
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** A surface that a processor draws into, until closed. */
class OutputHandle(val surface: Surface?) {
    @Volatile
    var closed = false
        private set

    fun close() {
        closed = true
    }
}

/** The use-case [targets] that an output serves, as TargetNames bits. */
class OutputConfig(val targets: Int)

/** Hands outputs to a surface [processor] on its [executor] until [released]. */
open class ProcessorBridge(private val executor: Executor, val processor: Receiver<OutputHandle>) {
    val released = AtomicBoolean()

    /** Runs [task] on the executor, or [onRejected] when the executor refuses it. */
    fun submit(task: Runnable, onRejected: Runnable) {
        try {
            executor.execute(task)
        } catch (e: RejectedExecutionException) {
            onRejected.run()
        }
    }
}
