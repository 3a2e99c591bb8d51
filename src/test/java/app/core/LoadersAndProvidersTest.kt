/*
 * Covers TaggedAdapter's other constructors and roles: a loader manager built from an owner and a
 * ViewModelStore, providers picked by tag, data source factories built from an activity, and two
 * builders. Owner is there only to give the manager an owner. Its lifecycle getter throws, so any
 * code here that read it would fail the test. The dump test fills the shared LoaderStore by hand
 * and checks the text layout.
 */
package app.core

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStore
import di.ContextProvider
import di.InstanceProvider
import inject.LazyProvider
import loader.Loader
import loader.LoaderCallbacks
import loader.LoaderEntry
import loader.LoaderStore
import media.ContextSource
import model.ModelProvider
import network.NetworkSource
import network.NetworkSourceFactory
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import scheduling.Settings
import scheduling.StoreHandle
import scheduling.WorkScheduler
import transport.ContextFactory
import java.io.PrintWriter
import java.io.StringWriter

private class Owner : LifecycleOwner {
    override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
}

/** The loader manager, injected providers, data source factories and builders. */
@RunWith(RobolectricTestRunner::class)
class LoadersAndProvidersTest {
    @Test
    fun loaderManagersShareTheirStoreAndDumpItsLoaders() {
        val store = ViewModelStore()
        val manager = TaggedAdapter(Owner(), store)
        // Two managers built on one store share the same second member, which is the LoaderStore
        // kept in that store.
        assertSame(manager.second, TaggedAdapter(Owner(), store).second)
        // toString has the form LoaderManager{id in Owner{id}}, where each id is a run of word
        // characters.
        assertTrue(manager.toString(), manager.toString().matches(Regex("LoaderManager\\{\\w+ in Owner\\{\\w+}}")))

        val out = StringWriter()
        manager.dump("", PrintWriter(out))
        // A store with no loaders dumps nothing at all, not even the Loaders: header.
        assertEquals("", out.toString())
        val loaders = (manager.second as LoaderStore).loaders
        // Entry 2 is started and has callbacks, data and an active count, while entry 1 has none
        // of these, so the dump covers both kinds.
        loaders.put(2, LoaderEntry(2, Loader().apply { started = true }, LoaderCallbacks(true)).apply {
            value = "data"
            activeCount = 1
        })
        loaders.put(1, LoaderEntry(1, Loader(), null))
        manager.dump("", PrintWriter(out))
        val lines = out.toString().lines()
        assertEquals("Loaders:", lines[0])
        // Entry 1 was put in second but is printed right after the header, so the dump runs in id
        // order.
        assertTrue(lines[1].startsWith("  #1: LoaderInfo{"))
        assertTrue(lines.indexOfFirst { it.startsWith("  #2: LoaderInfo{") } > 1)
        // Loader fields are indented six spaces and entry fields four. Entry 1's missing data
        // prints as mData=null, and entry 2's string prints as String{...}.
        for (line in listOf("      mStarted=true mContentChanged=false mProcessingChange=false", "      mDeliveredData=true", "    mData=null")) {
            assertTrue(line, line in lines)
        }
        assertTrue(lines.any { it.startsWith("    mData=String{") })
        // Each entry prints its own mStarted line, and the lines follow the same id order.
        assertEquals(listOf("    mStarted=false", "    mStarted=true"), lines.filter { it.startsWith("    mStarted=") })
    }

    @Test
    fun providersBuildByTag() {
        val context = RuntimeEnvironment.getApplication()
        val model = ModelProvider(ViewModelStore(), LoaderStore.FACTORY)
        // Tag 5 builds a ContextFactory that holds the context and the model supplied through the
        // lazy provider.
        val factory = TaggedAdapter(5, ContextProvider(context), LazyProvider { model }).get() as ContextFactory
        assertSame(context, factory.context)
        assertSame(model, factory.provider)

        val store = StoreHandle()
        val settings = InstanceProvider { "settings" }
        // Tag 6 builds a WorkScheduler. The store comes from the first provider and the second
        // provider is kept as the settings source, while its settings start as Settings.DEFAULT.
        val scheduler = TaggedAdapter(6, InstanceProvider { store }, settings).get() as WorkScheduler
        assertSame(store, scheduler.store)
        assertSame(settings, scheduler.settingsSource)
        assertSame(Settings.DEFAULT, scheduler.settings)
    }

    @Test
    fun dataSourcesReadTheApplicationContext() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Both constructors, one taking a factory and one taking a number, give tag 18.
        for (adapter in listOf(TaggedAdapter(activity, NetworkSourceFactory(1)), TaggedAdapter(activity, 7))) {
            assertEquals(18, adapter.tag)
            val source = adapter.createSource() as ContextSource
            // The source holds the application context rather than the activity, and it reads
            // through a NetworkSource.
            assertSame(activity.applicationContext, source.context)
            assertTrue(source.upstream is NetworkSource)
        }
        // With 29 the adapter keeps the activity itself as its first member.
        assertSame(activity, TaggedAdapter(activity, 29).first)
    }

    @Test
    fun buildersCopyOnceAndCollectProperties() {
        val builder = TaggedAdapter()
        // The empty constructor exposes its backing HashMap as first, so writes to values change
        // the builder's contents.
        val values = builder.first as HashMap<Any?, Any?>
        values["a"] = 1
        val snapshot = builder.snapshot()
        values["b"] = 2
        // The first snapshot is kept, so the later write of b does not appear and the same object
        // comes back again. The copy rejects writes.
        assertSame(snapshot, builder.snapshot())
        assertEquals(mapOf("a" to 1), snapshot)
        assertThrows(UnsupportedOperationException::class.java) { (snapshot as MutableMap<Any?, Any?>)["c"] = 3 }

        // A request named field with no properties yet builds an empty property map.
        val request = TaggedAdapter(7, "field", null)
        assertEquals(emptyMap<Any, Any>(), request.buildRequest().properties)
        val deprecated = Deprecated("old")
        val suppress = Suppress("all")
        request.withProperty(deprecated)
        request.withProperty(suppress)
        val spec = request.buildRequest()
        assertEquals("field", spec.name)
        // Each property is stored under its annotation class.
        assertEquals(mapOf(Deprecated::class.java to deprecated, Suppress::class.java to suppress), spec.properties)
        // clear sets both first and second to null.
        request.clear()
        assertNull(request.first ?: request.second)
    }
}
