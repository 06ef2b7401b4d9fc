// Device stand-in for CameraX (androidx.camera.core.ImageCapture): still pictures from the camera.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

/** Takes a still of the camera's picture at the selected resolution; every mode takes it the same way. */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_CAMERA_CLOSED = 3;
    public static final int ERROR_INVALID_CAMERA = 4;

    private ImageCapture(ResolutionSelector resolution) {
        super(resolution);
    }

    /** The callback runs on executor with the still, or with the reason there is none. */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        ImageFileCamera bound = camera;
        if (bound == null) executor.execute(() -> callback.onError(new ImageCaptureException(
                ERROR_INVALID_CAMERA, "Not bound to a valid camera", null)));
        else bound.takePicture(this, executor, callback);
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder implements ExtendableBuilder<ImageCapture> {
        private ResolutionSelector resolution;

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setCaptureMode(int mode) {
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector selector) {
            resolution = selector;
            return this;
        }

        @Override public ImageCapture build() {
            return new ImageCapture(resolution);
        }
    }
}
