package media

import android.content.Context

/** A source of media data. */
interface Source

/** Makes sources. */
interface SourceFactory {
    /**
     * Returns the source to read from; how it is built is up to the factory.
     */
    fun createSource(): Source
}

/** A source that reads content of [context] and hands other Uris to [upstream]. */
class ContextSource(val context: Context?, val upstream: Source) : Source
