package loader

import androidx.lifecycle.ViewModel
import model.ModelProvider

/** The loaders of one view-model store, by id. */
class LoaderStore : ViewModel() {
    val loaders = LoaderMap()

    companion object {
        // Every view model made by this factory is a LoaderStore, whatever type was asked for.
        val FACTORY = ModelProvider.Factory { LoaderStore() }
    }
}

/** Values by int key, kept in key order. */
class LoaderMap {
    val keys = ArrayList<Int>()
    val values = ArrayList<Any?>()
    val size get() = keys.size

    fun put(key: Int, value: Any?) {
        // Keys stay sorted. A missing key yields minus its insertion point, minus one.
        val i = keys.binarySearch(key)
        if (i >= 0) {
            values[i] = value
        } else {
            // Keys and values share indexes, so both insert at the same spot. For example, with
            // keys [2], putting 1 gives i = -1 and inserts at 0.
            keys.add(-i - 1, key)
            values.add(-i - 1, value)
        }
    }
}

/** A loader's state. */
class Loader {
    var listener: Any? = null
    var started = false
    var contentChanged = false
    var abandoned = false
    var reset = true
    var task: Any? = null
    var cancellingTask: Any? = null
}

/** Whether the callbacks got the data. */
class LoaderCallbacks(val deliveredData: Boolean)

/** A loader with its [callbacks], its current value and its number of active observers. */
class LoaderEntry(val id: Int, val loader: Loader, val callbacks: LoaderCallbacks?) {
    var value: Any? = null
    var activeCount = 0

    fun currentValue() = value

    override fun toString() = "LoaderInfo{${Integer.toHexString(System.identityHashCode(this))} #$id : $loader}"
}
