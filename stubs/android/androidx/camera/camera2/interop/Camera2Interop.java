// Device stand-in for CameraX (androidx.camera.camera2.interop.Camera2Interop): camera2 options on a
// use case builder. The image-file camera runs no camera2 session, so it reports no capture results.
package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCaptureSession;

import androidx.camera.core.ExtendableBuilder;

public final class Camera2Interop {
    private Camera2Interop() {
    }

    public static final class Extender<T> {
        public Extender(ExtendableBuilder<T> builder) {
        }

        /** Accepted for the builder; the stand-in camera has no session to report on it. */
        public Extender<T> setSessionCaptureCallback(CameraCaptureSession.CaptureCallback callback) {
            return this;
        }
    }
}
