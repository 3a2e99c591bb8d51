/*
 * Pairs a codec count with index-based lookup, and asks per MIME type and capabilities whether a
 * feature is supported or required.
 */
package codec;

import android.media.MediaCodecInfo;

/** The device's media codecs. */
public interface CodecListAccess {
    int getCodecCount();

    MediaCodecInfo getCodecInfoAt(int index);

    boolean isFeatureSupported(String feature, String mimeType, MediaCodecInfo.CodecCapabilities capabilities);

    boolean isFeatureRequired(String feature, MediaCodecInfo.CodecCapabilities capabilities);

    boolean secureDecodersExplicit();
}
