/*
 * Exercises MediaSupport's static helpers and its instances, each chosen by a tag number. The
 * areas are native library lookup in APKs, load error fallback and retry, copying picked content
 * into the cache, RTP channel pairs, codec queries, profile result logging, component creation,
 * Base64 list encoding, map construction, a serial executor and a camera constructor. PickedFiles
 * answers every query with one display name and a fixed MIME type, so a copy's name shows which
 * part comes from each. apk writes a zip file under filesDir and returns its path, which lets
 * tests build base and split APKs of any layout.
 */
package app.media

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.hardware.camera2.CameraCharacteristics
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.util.Log
import app.AppInstance
import appservices.AppService
import common.ParserException
import concurrent.ExecutorHolder
import concurrent.FutureHandle
import concurrent.SerialExecutor
import config.Settings
import container.Container
import container.ContainerSource
import datasource.DataSourceException
import datasource.InvalidResponseCodeException
import json.LinkedTreeMap
import linker.Linker
import load.LoadErrorInfo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList
import platform.PlatformApp
import platform.PlatformOptions
import platform.PlatformRegistry
import rtp.TransferChannelFactory
import rtp.UdpChannel
import services.DefaultService
import support.CameraCharacteristicsAccess
import upstream.FallbackOptions
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import java.util.Collections
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** A picker's content provider: a picture named holiday.jpeg, of type image/png. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    /**
     * Every query returns the same single row, whatever the uri, projection or selection.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf("holiday.jpeg")) }

    override fun getType(uri: Uri) = "image/png"

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** MediaSupport's jobs, by area. */
@RunWith(RobolectricTestRunner::class)
class MediaSupportTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun apk(name: String, vararg entries: String) = File(context.filesDir, name).apply {
        // Entries are written with no data, because only their names matter to the lookup.
        ZipOutputStream(outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)) } }
    }.path

    @Test
    fun nativeLibrariesAreFoundInTheApkAndItsSplits() {
        // The split holds the library for two ABIs and the base APK holds no library at all, so
        // the search has to reach the split.
        val split = apk("split.apk", "lib/arm64-v8a/libx.so", "lib/x86_64/libx.so")
        context.applicationInfo.sourceDir = apk("base.apk", "classes.dex")
        context.applicationInfo.splitSourceDirs = arrayOf(split)
        // ABIs are tried in the order given. mips is absent, and x86_64 is found before arm64-v8a
        // even though both exist.
        val holder = MediaSupport.findLibraryEntry(context, arrayOf("mips", "x86_64", "arm64-v8a"), "libx.so", Linker())
        assertEquals(split, (holder.first as ZipFile).name)
        assertEquals("lib/x86_64/libx.so", (holder.second as ZipEntry).name)
        val looks = ShadowLog.getLogsForTag("ReLinker").map { it.msg }
        assertEquals(5 * 3 + 2, looks.size)
        // The last ReLinker line names the split and the entry that was found.
        assertEquals("Looking for lib/x86_64/libx.so in APK $split...", looks.last())

        // When no given ABI matches, the lookup returns null.
        assertNull(MediaSupport.findLibraryEntry(context, arrayOf("mips"), "libx.so", Linker()))
        // getSupportedAbis reads the same APKs and reports every ABI that holds the library, in no
        // fixed order.
        assertEquals(setOf("arm64-v8a", "x86_64"), MediaSupport.getSupportedAbis(context, "libx.so").toSet())
    }

    @Test
    fun loadErrorsFallBackAndRetryByRule() {
        // Turns a fallback selection into a type and duration pair, or null when none is chosen.
        fun selection(code: Int, options: FallbackOptions) =
            MediaSupport.getFallbackSelection(options, LoadErrorInfo(InvalidResponseCodeException(code), 1))?.let { it.type to it.durationMs }
        val both = FallbackOptions(2, 0, 2, 0)
        // A 404 with these options selects type 1 for 300000 ms, which is five minutes.
        assertEquals(1 to 300000L, selection(404, both))
        // A 503 with these options selects type 2 for 60000 ms, which is one minute.
        assertEquals(2 to 60000L, selection(503, FallbackOptions(2, 1, 3, 1)))
        assertNull(selection(404, FallbackOptions(1, 0, 1, 0)))
        // A 302 gives no selection even with the options that allowed a fallback for 404.
        assertNull(selection(302, both))

        fun delay(error: IOException, count: Int) = MediaSupport.getRetryDelayMs(LoadErrorInfo(error, count))
        // Error counts 1, 2, 5 and 9 give 0, 1000, 4000 and 5000 ms. These values fit (count − 1)
        // × 1000 capped at 5000.
        assertEquals(listOf(0L, 1000L, 4000L, 5000L), listOf(1, 2, 5, 9).map { delay(IOException(), it) })
        // A parse error, a missing file and an IOException whose cause chain holds a
        // DataSourceException all give Long.MIN_VALUE + 1 rather than a delay.
        for (error in listOf(ParserException(), FileNotFoundException(), IOException(IOException(DataSourceException(2008))))) {
            assertEquals(Long.MIN_VALUE + 1, delay(error, 2))
        }
    }

    @Test
    fun pickedFilesAreCopiedIntoTheCache() {
        // Registers PickedFiles under the authority picked. The bytes for the Uri are registered
        // separately on the shadow resolver.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        val picked = Uri.parse("content://picked/1")
        shadowOf(context.contentResolver).registerInputStream(picked, "png bytes".byteInputStream())
        val copy = File(MediaSupport.getPathFromUri(context, picked))
        // The base name comes from the display name holiday.jpeg, and the png extension comes from
        // the provider's image/png type.
        assertEquals("holiday.png", copy.name)
        // The copy sits in a folder one level below the cache directory.
        assertEquals(context.cacheDir, copy.parentFile!!.parentFile)
        assertEquals("png bytes", copy.readText())

        val notes = File(context.filesDir, "notes.txt").apply { writeText("notes") }
        val copied = File(MediaSupport.getPathFromUri(context, Uri.fromFile(notes)))
        // For a file Uri the copy is named image_picker with the source's .txt extension.
        assertEquals("image_picker.txt", copied.name)
        assertEquals("notes", copied.readText())
        // A file Uri that points to a missing file gives null instead of throwing.
        assertNull(MediaSupport.getPathFromUri(context, Uri.fromFile(File(context.filesDir, "missing"))))
    }

    @Test
    fun rtpChannelsComeInEvenOddPairs() {
        // Tag 23 opens a UDP channel on an even port, with a partner channel on the next odd port.
        val channel = MediaSupport(23).createAndOpenDataChannel(0) as UdpChannel
        try {
            assertEquals(0, channel.localPort % 2)
            assertEquals(channel.localPort + 1, channel.partner.localPort)
        } finally {
            // Both channels are closed in finally, so their ports are freed even when an assertion
            // fails.
            channel.close()
            channel.partner.close()
        }
        assertTrue(MediaSupport(23).createFallbackFactory() is TransferChannelFactory)
    }

    @Test
    fun codecListReadsAndroidsCodecs() {
        // Describes a codec that handles avc at 64 by 64 in the flexible YUV color format. It is
        // added to Robolectric's codec list on the next line.
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 64, 64))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(capabilities).build())
        val codecs = MediaSupport(24)
        // The codec added above is the last entry, and it comes back as the platform
        // MediaCodecInfo.
        assertEquals(MediaCodecInfo::class.java, codecs.getCodecInfoAt(codecs.codecCount - 1).javaClass)
        assertEquals("test.avc.decoder", codecs.getCodecInfoAt(codecs.codecCount - 1).name)
        // secure-playback is reported for avc but not for hevc, and tunneled-playback is not
        // reported for avc.
        assertTrue(codecs.isFeatureSupported("secure-playback", "video/avc", capabilities))
        assertFalse(codecs.isFeatureSupported("secure-playback", "video/hevc", capabilities))
        assertFalse(codecs.isFeatureSupported("tunneled-playback", "video/avc", capabilities))
        assertFalse(codecs.isFeatureRequired("secure-playback", capabilities) || codecs.secureDecodersExplicit())
    }

    @Test
    fun profileResultsAreLoggedByName() {
        val error = IOException("bad profile")
        // Code 1 logs its result name at debug level. Code 8 logs its name at error level with the
        // throwable attached.
        MediaSupport(25).onResult(1, null)
        MediaSupport(25).onResult(8, error)
        val (success, failure) = ShadowLog.getLogsForTag("ProfileInstaller")
        assertEquals(listOf(Log.DEBUG, "RESULT_INSTALL_SUCCESS"), listOf(success.type, success.msg))
        assertEquals(listOf(Log.ERROR, "RESULT_PARSE_EXCEPTION"), listOf(failure.type, failure.msg))
        assertSame(error, failure.throwable)
    }

    @Test
    fun componentsAreBuiltFromTheContainer() {
        // Creates a named app instance with an API key, then puts the app and its options in the
        // container that the component factories read.
        val app = AppInstance.initialize(context, PlatformOptions("api-key"), "components")
        val container = Container(mapOf(PlatformApp::class.java to app, PlatformOptions::class.java to app.options))
        // Tags 18, 19 and 26 build a DefaultService, a PlatformRegistry and an AppService bound to
        // this app.
        assertTrue(MediaSupport(18).create(container) is DefaultService)
        assertTrue(MediaSupport(19).create(container) is PlatformRegistry)
        assertSame(app, (MediaSupport(26).create(container) as AppService).app)
    }

    @Test
    fun listsEncodeToBase64() {
        val encoded = MediaSupport(27).encodeList(arrayListOf("a", "b"))
        // The encoding is Base64 of a Java-serialized list, so decoding it and reading the object
        // back gives the same list.
        assertEquals(listOf("a", "b"), ObjectInputStream(ByteArrayInputStream(Base64.decode(encoded, 0))).readObject())
        // A null list throws NullPointerException.
        assertThrows(NullPointerException::class.java) { MediaSupport(27).encodeList(null) }
    }

    @Test
    fun mapsAreConstructedByKind() {
        val tree = MediaSupport(12).construct() as MutableMap<String, Int>
        tree["b"] = 1
        tree["a"] = 2
        assertTrue(tree is LinkedTreeMap<*, *>)
        // Tag 12's LinkedTreeMap keeps keys in insertion order, so b stays before a.
        assertEquals(listOf("b", "a"), tree.keys.toList())
        assertTrue(MediaSupport(28).construct() is ConcurrentSkipListMap<*, *>)
    }

    @Test
    fun adaptersAndTheCameraConstructor() {
        val support = MediaSupport(29)
        val executor = support.get() as SerialExecutor
        val order = Collections.synchronizedList(ArrayList<Int>())
        val done = CountDownLatch(2)
        // The first task sleeps 50 ms and the second still runs after it, which shows the tasks
        // run one at a time in the order they were submitted.
        executor.execute { Thread.sleep(50); order.add(1); done.countDown() }
        executor.execute { order.add(2); done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(1, 2), order)
        assertEquals(listOf(6, 3), listOf(support.mapCode(7), support.mapCode(2)))

        val signatures = arrayOf(Signature("abcd"))
        // Installs a package with known signatures, which getSignatures must then return.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.signed"
            this.signatures = signatures
        })
        assertArrayEquals(signatures, support.getSignatures(context.packageManager, "com.example.signed"))

        val leveled = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(leveled).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, 1)
        // The camera constructor gives kind 22 both with a hardware level set and without one.
        for (characteristics in listOf(leveled, ShadowCameraCharacteristics.newCameraCharacteristics())) {
            val camera = MediaSupport(ContainerSource(), CameraCharacteristicsAccess(characteristics), Settings(), FutureHandle(), ExecutorHolder())
            assertEquals(22, camera.kind)
        }
        // Runs any work left on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
