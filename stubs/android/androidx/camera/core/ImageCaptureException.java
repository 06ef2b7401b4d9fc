// Device stand-in for CameraX (androidx.camera.core.ImageCaptureException): a still capture that failed.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message + " (error " + imageCaptureError + ")", cause);
    }
}
