// Device stand-in for CameraX (androidx.camera.core.ImageInfo): metadata of a delivered image.
package androidx.camera.core;

public interface ImageInfo {
    /** Clockwise turn that makes the image upright. */
    int getRotationDegrees();
}
