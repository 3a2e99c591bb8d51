/*
 * Opens an RTP data channel per track id, and offers a fallback factory.
 */
package rtp;

import datasource.UdpException;

/** Makes RTP data channels. */
public interface ChannelFactory {
    DataChannel createAndOpenDataChannel(int trackId) throws UdpException;

    ChannelFactory createFallbackFactory();
}
