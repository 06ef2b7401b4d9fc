// Device stand-in for CameraX (androidx.camera.core.ViewPort): the field of view every bound use case shares.
package androidx.camera.core;

import android.graphics.Rect;
import android.util.Rational;

/** The aspect ratio of what the preview shows; each image's crop rect covers the same part. */
public final class ViewPort {
    private final Rational aspectRatio;

    private ViewPort(Rational aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /** The largest centred rect of this aspect ratio inside an upright width × height image. */
    Rect cropRect(int width, int height) {
        if (aspectRatio == null || aspectRatio.floatValue() <= 0) return new Rect(0, 0, width, height);
        float ratio = aspectRatio.floatValue();
        int cropWidth = width;
        int cropHeight = Math.round(width / ratio);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.min(width, Math.round(height * ratio));
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    public static final class Builder {
        private final Rational aspectRatio;

        /** The rotation is the display's; frames are upright, so the shape alone decides the crop. */
        public Builder(Rational aspectRatio, int rotation) {
            this.aspectRatio = aspectRatio;
        }

        public ViewPort build() {
            return new ViewPort(aspectRatio);
        }
    }
}
