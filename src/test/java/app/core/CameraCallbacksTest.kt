/*
 * Checks how TaggedAdapter handles success and failure callbacks, chosen by its integer tag. Tags
 * 0 and 3 settle a Completion's future. Tag 1 hands SurfaceResult values to a Receiver. Tags 16
 * and 17 pass processor outputs to a single or a dual processor bridge. Each test builds its
 * adapters directly and calls onSuccess and onFailure by hand. The bridges get an executor that
 * runs work at once on the calling thread, so no camera or extra threads take part.
 */
package app.core

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import androidx.lifecycle.ViewModelStore
import concurrent.Completion
import concurrent.TrackedFuture
import dual.DualProcessorBridge
import handlers.SharedHandler
import loader.LoaderStore
import model.ModelProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import processing.OutputConfig
import processing.OutputHandle
import processing.ProcessorBridge
import util.Receiver
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/** Completers, camera surface results and surface processor outputs. */
@RunWith(RobolectricTestRunner::class)
class CameraCallbacksTest {
    @Test
    fun completersCompleteByTag() {
        val tracked = TrackedFuture<Any?>()
        val succeeded = Completion<Any?>()
        // Tag 0 ignores the value given to onSuccess and completes with null.
        TaggedAdapter(0, succeeded, tracked).onSuccess("ignored")
        val failed = Completion<Any?>()
        // An ordinary failure such as an IOException also completes tag 0 with null instead of
        // failing the future.
        TaggedAdapter(0, failed, tracked).onFailure(IOException())
        assertNull(succeeded.future.get())
        assertNull(failed.future.get())
        // A RequestCancelledException makes tag 0 cancel the tracked future instead of completing
        // its Completion.
        TaggedAdapter(0, Completion<Any?>(), tracked).onFailure(RequestCancelledException())
        assertTrue(tracked.isCancelled)

        val session = SessionResult()
        val completed = Completion<Any?>()
        // Tag 3 completes with the session it was built with, not with the value passed to
        // onSuccess.
        TaggedAdapter(3, completed, session).onSuccess(null)
        assertSame(session, completed.future.get())
        val error = IOException("lost")
        val broken = Completion<Any?>()
        // For tag 3 a failure passes straight through and becomes the cause of the future's
        // ExecutionException.
        TaggedAdapter(3, broken, session).onFailure(error)
        assertSame(error, assertThrows(ExecutionException::class.java) { broken.future.get() }.cause)

        // The succeeded Completion was already settled above, so settling it a second time throws.
        // Each Completion can be settled only once.
        assertThrows(IllegalStateException::class.java) { TaggedAdapter(0, succeeded, tracked).onSuccess(null) }
    }

    @Test
    fun surfaceResultsReachTheReceiver() {
        val results = ArrayList<SurfaceResult>()
        val surface = Surface(SurfaceTexture(0))
        val adapter = TaggedAdapter(1, Receiver<SurfaceResult> { results.add(it) }, surface)
        // Success arrives as code 0 and request cancellation as code 1, and both results carry the
        // same Surface.
        adapter.onSuccess(null)
        adapter.onFailure(RequestCancelledException())
        assertEquals(listOf(0, 1), results.map { it.code })
        assertTrue(results.all { it.surface === surface })

        // Any failure other than request cancellation throws. Its message ends with a newline
        // followed by the cause's toString.
        val error = assertThrows(IllegalStateException::class.java) { adapter.onFailure(IOException("gone")) }
        assertEquals(
            "Camera surface session should only fail with request cancellation. Instead failed due to:\njava.io.IOException: gone",
            error.message
        )
    }

    @Test
    fun processorOutputsReachTheBridgeOrAreClosed() {
        val received = ArrayList<OutputHandle>()
        // Runs each task at once on the calling thread, so received is already filled when
        // onSuccess returns.
        val direct = Executor { it.run() }
        val single = ProcessorBridge(direct, Receiver { received.add(it) })
        val dual = DualProcessorBridge(direct, Receiver { received.add(it) })
        // Tag 16 takes its bridge from a ModelProvider's value, and tag 17 takes it from a
        // SharedHandler's payload.
        val adapters = listOf(
            TaggedAdapter(16, OutputConfig(1), ModelProvider(ViewModelStore(), LoaderStore.FACTORY).apply { value = single }),
            TaggedAdapter(17, OutputConfig(2), SharedHandler().apply { payload = dual })
        )
        // Each new output is passed to its adapter and kept here, so outputs must equal received
        // in the same order.
        val outputs = adapters.map { OutputHandle(null).also(it::onSuccess) }
        assertEquals(outputs, received)

        // Once the single bridge is marked released, later outputs are closed instead of being
        // delivered.
        single.released.set(true)
        val late = OutputHandle(null)
        adapters[0].onSuccess(late)
        val refused = OutputHandle(null)
        TaggedAdapter(17, OutputConfig(2), SharedHandler().apply {
            // An executor that refuses every task makes the dual path close its output too, so
            // received keeps only the first two outputs.
            payload = DualProcessorBridge({ throw RejectedExecutionException() }, Receiver { received.add(it) })
        }).onSuccess(refused)
        assertTrue(late.closed && refused.closed)
        assertEquals(2, received.size)

        // A cancellation on the dual path logs one debug line. An IOException on the single path
        // logs an error that names the target.
        adapters[1].onFailure(CancellationException())
        adapters[0].onFailure(IOException("no surface"))
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("DualSurfaceProcessorNode").single().type)
        val error = ShadowLog.getLogsForTag("SurfaceProcessorNode").single()
        assertEquals(Log.ERROR, error.type)
        assertEquals("Downstream node failed to provide Surface. Target: PREVIEW", error.msg)
    }
}
