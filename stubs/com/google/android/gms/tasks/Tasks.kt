// Stand-in for Play services' Task API: a finished task with its result or exception.
package com.google.android.gms.tasks

class Task<T>(val result: T?, val exception: Exception?) {
    val isSuccessful get() = exception == null
}

object Tasks {
    fun <T> forResult(result: T) = Task(result, null)

    fun <T> forException(exception: Exception) = Task<T>(null, exception)
}

fun interface Continuation<T, R> {
    fun then(task: Task<T>): R
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
