package di

import android.content.Context

/** Provides an instance. */
fun interface InstanceProvider<T> {
    fun get(): T
}

/** Provides the app's [context]. */
class ContextProvider(val context: Context)
