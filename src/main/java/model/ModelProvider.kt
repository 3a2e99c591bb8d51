package model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore

/** Gives the view models kept in [store], making each with [factory] the first time; also holds a [value]. */
class ModelProvider(private val store: ViewModelStore, private val factory: Factory) {
    fun interface Factory {
        fun create(type: Class<*>): ViewModel
    }

    var value: Any? = null

    fun obtain(type: Class<*>): Any {
        val key = "ModelProvider:" + type.name
        // There is one model per type per store, so later calls return the stored one. The key
        // looks like "ModelProvider:loader.LoaderStore".
        return store[key] ?: factory.create(type).also { store.put(key, it) }
    }
}
