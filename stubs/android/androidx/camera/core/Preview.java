// Device stand-in for CameraX (androidx.camera.core.Preview): the viewfinder stream, shown by a PreviewView.
package androidx.camera.core;

import android.graphics.Bitmap;

/** Sends the camera's picture to a surface provider while the camera runs. */
public final class Preview extends UseCase {
    private volatile SurfaceProvider surfaceProvider;

    private Preview() {
        super(null);
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
        ImageFileCamera bound = camera;
        if (bound != null) bound.refreshPreview(this);
    }

    SurfaceProvider surfaceProvider() {
        return surfaceProvider;
    }

    /** Where preview frames go, on the main thread; null when the stream stops. */
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    public static final class Builder implements ExtendableBuilder<Preview> {
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        @Override public Preview build() {
            return new Preview();
        }
    }
}
