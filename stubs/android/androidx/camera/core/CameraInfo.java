// Device stand-in for CameraX (androidx.camera.core.CameraInfo): what a camera reports about itself.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

/** The state and abilities a camera reports. */
public interface CameraInfo {
    /** TorchState.ON or TorchState.OFF, updated as the torch changes. */
    LiveData<Integer> getTorchState();

    boolean hasFlashUnit();

    boolean isFocusMeteringSupported(FocusMeteringAction action);
}
