// Device stand-in for CameraX: the ImageProxy the image-file camera delivers (one RGBA_8888 plane).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/** A frame over a shared read-only pixel buffer; closing it lets the camera make the next one. */
final class FrameImage implements ImageProxy {
    private final Bitmap picture;
    private final ByteBuffer pixels;
    private final int rowStride;
    private final Rect cropRect;
    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    FrameImage(Bitmap picture, ByteBuffer pixels, int rowStride, Rect cropRect, Runnable onClose) {
        this.picture = picture;
        this.pixels = pixels;
        this.rowStride = rowStride;
        this.cropRect = cropRect;
        this.onClose = onClose;
    }

    /** Copies an ARGB_8888 bitmap into RGBA rows padded to 64 bytes, as camera buffers often are. */
    static FrameImage of(Bitmap picture, Rect cropRect, Runnable onClose) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int stride = (width * 4 + 63) / 64 * 64;
        ByteBuffer packed = ByteBuffer.allocate(width * 4 * height);
        picture.copyPixelsToBuffer(packed);
        ByteBuffer rows = ByteBuffer.allocateDirect(stride * height);
        for (int row = 0; row < height; row++) {
            packed.limit((row + 1) * width * 4).position(row * width * 4);
            rows.position(row * stride);
            rows.put(packed);
        }
        rows.clear();
        return new FrameImage(picture, rows.asReadOnlyBuffer(), stride, cropRect, onClose);
    }

    /** Another frame of the same picture, sharing its pixels. */
    FrameImage again(Runnable onClose) {
        return new FrameImage(picture, pixels, rowStride, cropRect, onClose);
    }

    private void checkOpen() {
        if (closed.get()) throw new IllegalStateException("Image is already closed");
    }

    @Override public void close() {
        if (closed.compareAndSet(false, true) && onClose != null) onClose.run();
    }

    @Override public Rect getCropRect() {
        checkOpen();
        return new Rect(cropRect);
    }

    @Override public PlaneProxy[] getPlanes() {
        checkOpen();
        ByteBuffer view = pixels.duplicate();
        view.clear();
        return new PlaneProxy[]{new PlaneProxy() {
            @Override public ByteBuffer getBuffer() {
                return view;
            }

            @Override public int getRowStride() {
                return rowStride;
            }

            @Override public int getPixelStride() {
                return 4;
            }
        }};
    }

    /** The picture is delivered upright. */
    @Override public ImageInfo getImageInfo() {
        checkOpen();
        return () -> 0;
    }

    @Override public Bitmap toBitmap() {
        checkOpen();
        return picture.copy(Bitmap.Config.ARGB_8888, true);
    }
}
