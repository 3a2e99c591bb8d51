/*
 * Forwards typed key lookups to the wrapped CameraCharacteristics, whose get returns null when the
 * camera does not report the key.
 */
package support;

import android.hardware.camera2.CameraCharacteristics;

/** Reads a camera's characteristics. */
public class CameraCharacteristicsAccess {
    private final CameraCharacteristics characteristics;

    public CameraCharacteristicsAccess(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    public <T> T get(CameraCharacteristics.Key<T> key) {
        return characteristics.get(key);
    }
}
