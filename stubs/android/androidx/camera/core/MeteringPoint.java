// Device stand-in for CameraX (androidx.camera.core.MeteringPoint): a point of the camera's view to meter.
package androidx.camera.core;

/** x and y are fractions of what the preview shows; size is the region's side as a fraction. */
public final class MeteringPoint {
    final float x;
    final float y;
    final float size;

    MeteringPoint(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }
}
