// Device stand-in for CameraX (androidx.camera.core.CameraControl): torch and focus of the camera.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/** Asynchronous controls of a bound camera. */
public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);

    ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action);
}
