// Device stand-in for CameraX (androidx.camera.core.MeteringPointFactory): turns view positions into metering points.
package androidx.camera.core;

/**
 * Maps positions in a width × height view to fractions of the view. The image-file camera meters
 * a point, so the region size is not kept.
 */
public class MeteringPointFactory {
    private final float width;
    private final float height;

    public MeteringPointFactory(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public final MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(x / width, y / height);
    }

    public final MeteringPoint createPoint(float x, float y, float size) {
        return createPoint(x, y);
    }
}
