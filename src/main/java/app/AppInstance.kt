/*
 * Registers app instances in a shared name-keyed map. initialize wraps the application context,
 * stores the instance and returns it. forName fetches an instance or throws. delete marks an
 * instance dead and unregisters it. Every map access locks on the map itself.
 */
package app

import android.content.Context
import platform.PlatformApp
import platform.PlatformOptions
import java.util.concurrent.atomic.AtomicBoolean

/** A named app with its options, registered by name until deleted. */
class AppInstance private constructor(
    @JvmField val context: Context,
    @JvmField val options: PlatformOptions,
    @JvmField val name: String
) : PlatformApp {
    private val deleted = AtomicBoolean()

    fun ensureAlive() = check(!deleted.get()) { "AppInstance $name was deleted" }

    fun delete() {
        // getAndSet lets only the first delete call reach the map.
        if (!deleted.getAndSet(true)) synchronized(instances) { instances.remove(name) }
    }

    companion object {
        private val instances = HashMap<String, AppInstance>()

        fun initialize(context: Context, options: PlatformOptions, name: String): AppInstance =
            AppInstance(context.applicationContext, options, name).also { synchronized(instances) { instances[name] = it } }

        fun forName(name: String): AppInstance =
            synchronized(instances) { instances[name] } ?: throw IllegalStateException("AppInstance $name doesn't exist")
    }
}
