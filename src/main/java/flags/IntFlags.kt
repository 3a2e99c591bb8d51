package flags

import android.util.SparseBooleanArray

/** A set of int flags. */
class IntFlags(vararg values: Int) {
    val flags = SparseBooleanArray().apply { values.forEach { put(it, true) } }

    /** The [i]-th flag, in increasing order. */
    fun flagAt(i: Int) = flags.keyAt(i)
}
