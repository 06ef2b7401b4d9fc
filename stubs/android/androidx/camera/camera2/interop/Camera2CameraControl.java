// Device stand-in for CameraX (androidx.camera.camera2.interop.Camera2CameraControl): camera2
// request options. The image-file camera has no manual sensor, so setting options fails and
// clearing them (back to automatic) succeeds.
package androidx.camera.camera2.interop;

import androidx.camera.core.CameraControl;
import androidx.camera.core.ImageFileCamera;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class Camera2CameraControl {
    private Camera2CameraControl() {
    }

    public static Camera2CameraControl from(CameraControl control) {
        if (!(control instanceof ImageFileCamera))
            throw new IllegalArgumentException("Not a camera of this device");
        return new Camera2CameraControl();
    }

    public ListenableFuture<Void> setCaptureRequestOptions(CaptureRequestOptions options) {
        return Futures.immediateFailedFuture(new UnsupportedOperationException(
                "The image-file camera has no manual sensor controls"));
    }

    public ListenableFuture<Void> clearCaptureRequestOptions() {
        return Futures.immediateFuture(null);
    }
}
