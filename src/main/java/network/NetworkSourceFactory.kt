package network

import media.Source
import media.SourceFactory

/** A source that reads over the network. */
class NetworkSource : Source

/** Makes network sources. */
class NetworkSourceFactory(val tag: Int) : SourceFactory {
    /**
     * Each call makes a new NetworkSource; nothing is shared between calls.
     */
    override fun createSource(): Source = NetworkSource()
}
