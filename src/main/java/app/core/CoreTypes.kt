package app.core

import android.view.Surface
import processing.OutputHandle
import processing.ProcessorBridge

/** Thrown by [TaggedAdapter.callService] when the token service refuses a call. */
class AuthServiceException(message: String?) : Exception(message)

/** What a camera surface request ends with: code 0 when used, 1 when cancelled. */
class SurfaceResult(val code: Int, val surface: Surface?)

/** Marks a camera request that was cancelled. */
class RequestCancelledException : RuntimeException()

/** The value that a session completer completes with. */
class SessionResult

/** Hands a processor output to its bridge's processor (tag 13 single node, tag 17 dual node). */
class TaggedTask(val tag: Int, private val bridge: Any, private val output: Any) : Runnable {
    override fun run() {
        (bridge as ProcessorBridge).processor.accept(output as OutputHandle)
    }
}
