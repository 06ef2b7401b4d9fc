// Device stand-in for CameraX (androidx.camera.core.FocusMeteringAction): a focus/metering request.
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

/** A metering point with the modes (autofocus, exposure, white balance) it is used for. */
public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 1 << 1;
    public static final int FLAG_AWB = 1 << 2;

    final MeteringPoint point;
    final int modes;

    private FocusMeteringAction(MeteringPoint point, int modes) {
        this.point = point;
        this.modes = modes;
    }

    public static final class Builder {
        private final MeteringPoint point;
        private final int modes;

        /** Meters the point for autofocus, exposure and white balance. */
        public Builder(MeteringPoint point) {
            this(point, FLAG_AF | FLAG_AE | FLAG_AWB);
        }

        public Builder(MeteringPoint point, int modes) {
            this.point = point;
            this.modes = modes;
        }

        /** The image-file camera's focus never drifts, so there is nothing to cancel later. */
        public Builder setAutoCancelDuration(long duration, TimeUnit unit) {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point, modes);
        }
    }
}
