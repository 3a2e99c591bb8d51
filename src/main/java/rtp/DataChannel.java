package rtp;

import java.io.Closeable;

/** A channel that RTP data arrives on. */
public interface DataChannel extends Closeable {
}
