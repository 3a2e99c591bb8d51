package rtp;

import datasource.UdpException;

/** Makes RTP data channels. */
public interface ChannelFactory {
    DataChannel createBufferPair(int trackId) throws UdpException;

    ChannelFactory createFallbackFactory();
}
