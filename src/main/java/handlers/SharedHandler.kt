/*
 * Starts Android's share chooser for text or for files, and serves those files read-only through a
 * content provider. shareFiles turns each path into a content Uri under the package name plus
 * ".share" authority, with the file's absolute path as the Uri path, and ShareFileProvider reads
 * that same path back to give the type, name, size and a read-only descriptor. Both share methods
 * end in start, which adds the subject and launches the chooser from the held context, so sharing
 * needs a non-null context while holder use does not.
 */
package handlers

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

/**
 * The share plug-in's sharer, which starts Android's share chooser from [context]; it also serves
 * as a holder of a [payload], a [cached] value and an [app].
 */
class SharedHandler(private val context: Context? = null) {
    var payload: Any? = null
    var cached: Any? = null
    var app: Any? = null

    fun shareText(text: String, subject: String?) {
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), subject)
    }

    fun shareFiles(paths: List<String>, mimeTypes: List<String>?, text: String?, subject: String?) {
        val authority = context!!.packageName + ".share"
        // The Uri path is the absolute file path, so a relative path such as "a.txt" becomes the
        // working directory plus "/a.txt" and the provider opens exactly that file.
        val uris = ArrayList(paths.map { Uri.Builder().scheme("content").authority(authority).path(File(it).absolutePath).build() })
        // One file goes as a single stream extra; two or more go as a list under SEND_MULTIPLE.
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        intent.type = mimeTypes?.distinct()?.singleOrNull() ?: "*/*"
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text)
        // Without the read grant the receiving app could not open the content Uris.
        start(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), subject)
    }

    private fun start(intent: Intent, subject: String?) {
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        val chooser = Intent.createChooser(intent, null)
        // Starting an activity from a non-Activity context needs a new task, or the platform
        // refuses the start.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A null context makes this throw NullPointerException, for text shares as well as file
        // shares.
        context!!.startActivity(chooser)
    }
}

/** Lends the files that [SharedHandler] shares, read only, to the apps that the share grants them to. */
class ShareFileProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * The type comes from the file extension alone; a file with no extension or an unknown one
     * gets null.
     */
    override fun getType(uri: Uri) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(uri.path!!).extension)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // Exactly one row, with the file's name and its length in bytes; a missing file gives
            // length 0.
            File(uri.path!!).let { addRow(arrayOf(it.name, it.length())) }
        }

    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()
}
