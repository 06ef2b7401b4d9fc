// Device stand-in for CameraX (androidx.camera.core.MeteringPoint): a point of the camera's view to meter.
package androidx.camera.core;

/** x and y are fractions of what the preview shows. */
public final class MeteringPoint {
    final float x;
    final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
