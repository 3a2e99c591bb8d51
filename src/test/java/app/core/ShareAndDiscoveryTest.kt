/*
 * Uses TaggedAdapter as a share method channel, a registrar finder, a transport backend registry,
 * a request aborter and a player event filter. Each role is checked against Robolectric's package
 * manager and application shadows. declare registers a service whose string meta-data the
 * discovery code then reads. nextShare takes the next started activity, checks that it is a
 * chooser, and returns the share intent inside it. Reply records every answer in the order it
 * arrives, so a test can see exactly what a call sent back.
 */
package app.core

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import callback.MessageListener
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import components.DiscoveryConfig
import events.EventStamp
import flags.IntFlags
import handlers.ShareFileProvider
import handlers.SharedHandler
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plugin.Call
import registrar.RegistrarProvider
import share.ResultTracker
import state.RequestState
import support.PendingResult
import java.io.File

private class Reply : PendingResult {
    val answers = ArrayList<Any?>()

    override fun success(result: Any?) {
        answers.add(result)
    }

    override fun notImplemented() {
        answers.add("not implemented")
    }

    /**
     * Only the error code is recorded, so tests compare codes.
     */
    override fun error(error: Throwable, code: String, message: String?) {
        answers.add(code)
    }
}

/**
 * A service with no binding, used as the service whose meta-data lists the registrars.
 */
class ComponentDiscoveryService : Service() {
    override fun onBind(intent: Intent?) = null
}

/** The share channel, registrar discovery, transport backends, request abort and player events. */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class ShareAndDiscoveryTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun declare(service: Class<*>, vararg metaData: Pair<String, String>) {
        // Declares the service in this app's own package, so queries for the given class find it
        // and its Bundle.
        shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = context.packageName
            name = service.name
            this.metaData = Bundle().apply { metaData.forEach { putString(it.first, it.second) } }
        })
    }

    /**
     * Fails the test unless the next started activity is a chooser. The non-null assertion fails
     * if the chooser wraps no intent.
     */
    private fun nextShare() = shadowOf(context).nextStartedActivity.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
        .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun shareChannelStartsTheChooser() {
        val tracker = ResultTracker()
        val channel = TaggedAdapter(SharedHandler(context), tracker)
        val first = Reply()
        // A share with text and a subject starts a chooser around an ACTION_SEND text/plain intent
        // that carries both as extras.
        channel.onMethodCall(Call("share", mapOf("text" to "hello", "subject" to "greeting")), first)
        val text = nextShare()
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "hello", "greeting"),
            listOf(text.action, text.type, text.getStringExtra(Intent.EXTRA_TEXT), text.getStringExtra(Intent.EXTRA_SUBJECT)))
        // The tracker is still busy because the first reply has not been settled yet.
        assertFalse(tracker.idle.get())

        val paths = listOf("a.png", "b.txt").map { File(context.cacheDir, it).apply { writeText(it) }.path }
        // This second share arrives while the first is pending, so the first reply gets the
        // unavailable error code before the new chooser opens.
        channel.onMethodCall(Call("shareFiles", mapOf("paths" to paths, "mimeTypes" to listOf("image/png", "text/plain"))), Reply())
        assertEquals(listOf("dev.fluttercommunity.plus/share/unavailable"), first.answers)
        val files = nextShare()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, files.action)
        assertEquals("*/*", files.type)
        // Other apps get content Uris that the granted provider serves, never raw file Uris.
        Robolectric.setupContentProvider(ShareFileProvider::class.java, "${context.packageName}.share")
        val shared = files.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("content", "content"), shared.map { it.scheme })
        // Each Uri reads back the text written to its own file, in the order of the paths.
        assertEquals(listOf("a.png", "b.txt"), shared.map { context.contentResolver.openInputStream(it)!!.reader().readText() })

        val unknown = Reply()
        // A method name the channel does not know is answered with notImplemented.
        channel.onMethodCall(Call("shareEverything", emptyMap<String, Any>()), unknown)
        assertEquals(listOf("not implemented"), unknown.answers)
        // Arguments that are not a map throw right away and never reach the reply.
        assertThrows(IllegalArgumentException::class.java) { channel.onMethodCall(Call("share", "hello"), Reply()) }
        val failing = Reply()
        // A share without text reports the code Share failed.
        channel.onMethodCall(Call("share", mapOf("subject" to "no text")), failing)
        assertEquals(listOf("Share failed"), failing.answers)
        // After that failure the tracker is idle again and holds no callback.
        assertTrue(tracker.idle.get())
        assertNull(tracker.callback)
    }

    @Test
    fun registrarsAreDiscoveredFromServiceMetaData() {
        val registrar = "com.google.firebase.components.ComponentRegistrar"
        declare(
            ComponentDiscoveryService::class.java, "com.google.firebase.components:a.First" to registrar,
            "com.google.firebase.components:b.Second" to registrar, "other:c.Third" to registrar
        )
        // Tag 15 reads the service's meta-data. Only keys with the registrar prefix whose value
        // names the registrar interface count, so other:c.Third is skipped. The text after the
        // colon is the class name.
        val found = TaggedAdapter(15, context, DiscoveryConfig(ComponentDiscoveryService::class.java)).discoverRegistrars()
        assertEquals(setOf("a.First", "b.Second"), found.map { (it as RegistrarProvider).className }.toSet())
        // A service class with no declared meta-data yields an empty list.
        assertEquals(emptyList<Any>(), TaggedAdapter(15, context, DiscoveryConfig(Service::class.java)).discoverRegistrars())
    }

    @Test
    fun backendsAreLoadedByTransportName() {
        // One backend key lists two comma-separated transport names, and both are served by the
        // same factory class.
        declare(
            TransportBackendDiscovery::class.java, "backend:" + CctBackendFactory::class.java.name to "cct, gdt",
            "backend:missing.Backend" to "lost"
        )
        val registry = TaggedAdapter(16, context, null)
        assertTrue(registry.loadBackend("cct") is CctBackendFactory)
        assertTrue(registry.loadBackend("gdt") is CctBackendFactory)
        // An unknown name gives null. So does a name whose backend class cannot be loaded.
        assertNull(registry.loadBackend("unknown"))
        assertNull(registry.loadBackend("lost"))
    }

    @Test
    fun abortClearsTheRequestAndTellsTheListener() {
        val state = RequestState(true, "payload")
        var told: String? = null
        // Tag 17's abort clears the active flag and the payload and passes the message to the
        // listener.
        TaggedAdapter(17, state, MessageListener { told = it }).abort("stopped")
        assertEquals(listOf(false, null, "stopped"), listOf(state.active, state.payload, told))
    }

    @Test
    fun playerEventsAreKeptByFlag() {
        // Events are keyed 1, 4 and 7, and the flags 4 and 1 select only the first two keys.
        val events = SparseArray<EventStamp>().apply { listOf(1, 4, 7).forEach { put(it, EventStamp()) } }
        val player = TaggedAdapter(IntFlags(4, 1), events)
        val kept = player.second as SparseArray<*>
        // The kept keys come out in ascending order and still hold the same EventStamp objects.
        assertEquals(listOf(1, 4), (0 until kept.size()).map { kept.keyAt(it) })
        assertSame(events[4], kept[4])
        // Indexing the adapter by key tells whether an event with that key was kept.
        assertTrue(player[4])
        assertFalse(player[7])
    }
}
