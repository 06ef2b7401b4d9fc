// Device stand-in for CameraX (androidx.camera.core.ImageProxy): an analysis frame or still from the camera.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/** An image in RGBA_8888: one plane, a crop rect for the viewport, closed when done. */
public interface ImageProxy extends AutoCloseable {
    @Override void close();

    Rect getCropRect();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    Bitmap toBitmap();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
