// Device stand-in for CameraX (androidx.camera.core.CameraSelector): chooses the camera to bind.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

/** A lens facing and filters, applied in order to the cameras the device has. */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    private final Integer lensFacing;
    private final List<CameraFilter> filters;

    private CameraSelector(Integer lensFacing, List<CameraFilter> filters) {
        this.lensFacing = lensFacing;
        this.filters = filters;
    }

    /** The cameras this selector keeps, best first; the first one is bound. */
    public List<CameraInfo> filter(List<CameraInfo> cameras) {
        List<CameraInfo> kept = new ArrayList<>();
        for (CameraInfo camera : cameras)
            if (lensFacing == null || !(camera instanceof ImageFileCamera)
                    || ((ImageFileCamera) camera).lensFacing() == lensFacing) kept.add(camera);
        for (CameraFilter filter : filters) kept = new ArrayList<>(filter.filter(kept));
        return kept;
    }

    public static final class Builder {
        private Integer lensFacing;
        private final List<CameraFilter> filters = new ArrayList<>();

        public Builder requireLensFacing(int facing) {
            lensFacing = facing;
            return this;
        }

        public Builder addCameraFilter(CameraFilter filter) {
            filters.add(filter);
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing, new ArrayList<>(filters));
        }
    }
}
