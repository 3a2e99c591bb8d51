package model

import androidx.lifecycle.c0_2

/** Gives the instances kept in [store], making each with [factory] the first time; also holds a [value]. */
class ModelProvider(private val store: c0_2, private val factory: Factory) {
    fun interface Factory {
        fun create(type: Class<*>): Any
    }

    var value: Any? = null

    fun obtain(type: Class<*>): Any = store.getOrPut("ModelProvider:" + type.name) { factory.create(type) }
}
