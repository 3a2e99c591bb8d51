package handlers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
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
        val uris = ArrayList(paths.map { Uri.fromFile(File(it)) })
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        intent.type = mimeTypes?.distinct()?.singleOrNull() ?: "*/*"
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text)
        start(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), subject)
    }

    private fun start(intent: Intent, subject: String?) {
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        val chooser = Intent.createChooser(intent, null)
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context!!.startActivity(chooser)
    }
}
