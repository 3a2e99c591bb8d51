package rtp;

/** Makes channels for RTP interleaved on the RTSP connection, which need no socket. */
public class TransferChannelFactory implements ChannelFactory {
    @Override
    public DataChannel createAndOpenDataChannel(int trackId) {
        // There is nothing to open or close, since data comes over the RTSP connection.
        return () -> {
        };
    }

    @Override
    public ChannelFactory createFallbackFactory() {
        return null;
    }
}
