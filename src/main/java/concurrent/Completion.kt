package concurrent

import java.util.concurrent.CompletableFuture

/** A future that can be cancelled and completed. */
typealias TrackedFuture<T> = CompletableFuture<T>

/** Completes [future], the first time only. */
class Completion<T>(val future: TrackedFuture<T> = TrackedFuture()) {
    fun set(value: T?): Boolean = future.complete(value)

    fun setException(error: Throwable): Boolean = future.completeExceptionally(error)
}
