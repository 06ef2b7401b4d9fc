// Device stand-in for CameraX (androidx.camera.core.MeteringPointFactory): turns view positions into metering points.
package androidx.camera.core;

/** Maps positions in a width × height view to fractions of the view. */
public class MeteringPointFactory {
    private static final float DEFAULT_SIZE = .15f;
    private final float width;
    private final float height;

    public MeteringPointFactory(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public final MeteringPoint createPoint(float x, float y) {
        return createPoint(x, y, DEFAULT_SIZE);
    }

    public final MeteringPoint createPoint(float x, float y, float size) {
        return new MeteringPoint(x / width, y / height, size);
    }
}
