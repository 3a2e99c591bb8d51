package inject

import di.InstanceProvider

/** Gets the value of [source] once, when first asked. */
class LazyProvider<T>(source: InstanceProvider<T>) {
    private val value by lazy { source.get() }

    fun get() = value
}
