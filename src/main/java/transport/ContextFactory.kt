package transport

import android.content.Context
import model.ModelProvider

/** Makes transport contexts over [context] and [provider]. */
class ContextFactory(val context: Context?, val provider: ModelProvider)
