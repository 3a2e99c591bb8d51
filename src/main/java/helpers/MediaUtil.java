package helpers;

import app.media.MediaSupport;

import datasource.DataSpec;

import java.io.Closeable;

public class MediaUtil {
    /** The spec to listen on the local port, 0 for any. */
    public static DataSpec getIncomingSpec(int port) {
        return new DataSpec(port);
    }

    public static void closeQuietly(Closeable channel) {
        MediaSupport.closeQuietly(channel);
    }
}
