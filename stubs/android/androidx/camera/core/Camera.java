// Device stand-in for CameraX (androidx.camera.core.Camera): a camera bound by ProcessCameraProvider.
package androidx.camera.core;

/** A bound camera: its controls and what it reports. */
public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
