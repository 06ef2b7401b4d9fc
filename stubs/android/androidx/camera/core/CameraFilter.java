// Device stand-in for CameraX (androidx.camera.core.CameraFilter): narrows the cameras a selector accepts.
package androidx.camera.core;

import java.util.List;

/** Returns the cameras to keep, best first. */
public interface CameraFilter {
    List<CameraInfo> filter(List<CameraInfo> cameras);
}
