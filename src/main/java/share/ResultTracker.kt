package share

import support.PendingResult
import java.util.concurrent.atomic.AtomicBoolean

/** The share that waits for its result: [idle] while none does. */
class ResultTracker {
    val idle = AtomicBoolean(true)
    var callback: PendingResult? = null
}
