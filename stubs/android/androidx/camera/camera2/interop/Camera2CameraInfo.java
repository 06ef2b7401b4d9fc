// Device stand-in for CameraX (androidx.camera.camera2.interop.Camera2CameraInfo): camera2
// characteristics of a camera; the image-file camera reports only its lens facing.
package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.ImageFileCamera;

public final class Camera2CameraInfo {
    private final ImageFileCamera camera;

    private Camera2CameraInfo(ImageFileCamera camera) {
        this.camera = camera;
    }

    public static Camera2CameraInfo from(CameraInfo info) {
        if (!(info instanceof ImageFileCamera))
            throw new IllegalArgumentException("Not a camera of this device");
        return new Camera2CameraInfo((ImageFileCamera) info);
    }

    /** The value, or null when the camera doesn't report it. */
    public <T> T getCameraCharacteristic(CameraCharacteristics.Key<T> key) {
        return camera.characteristic(key);
    }
}
