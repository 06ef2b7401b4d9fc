// Device stand-in for CameraX (androidx.camera.core.FocusMeteringResult): how a focus request ended.
package androidx.camera.core;

/** Whether autofocus locked on the requested point. */
public final class FocusMeteringResult {
    private final boolean focused;

    FocusMeteringResult(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocusSuccessful() {
        return focused;
    }
}
