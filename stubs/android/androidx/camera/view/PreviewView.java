// Device stand-in for CameraX (androidx.camera.view.PreviewView): shows the image-file camera's
// preview and supplies the viewport and metering points that match it.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Rational;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/** Frames fill the view from the centre (FILL_CENTER), the only scale type the stand-in draws. */
public class PreviewView extends FrameLayout {
    public enum ImplementationMode { COMPATIBLE }

    public enum ScaleType { FILL_CENTER }

    public enum StreamState { IDLE, STREAMING }

    private final ImageView frame;
    private final MutableLiveData<StreamState> streamState = new MutableLiveData<>(StreamState.IDLE);
    private final Preview.SurfaceProvider surfaceProvider = this::show;

    public PreviewView(Context context) {
        super(context);
        frame = new ImageView(context);
        frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(frame, new LayoutParams(-1, -1));
    }

    public void setImplementationMode(ImplementationMode mode) {
    }

    public void setScaleType(ScaleType scaleType) {
    }

    private void show(Bitmap picture) {
        frame.setImageBitmap(picture);
        streamState.setValue(picture == null ? StreamState.IDLE : StreamState.STREAMING);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public LiveData<StreamState> getPreviewStreamState() {
        return streamState;
    }

    /** The view's shape, once it is attached and laid out; null before. */
    public ViewPort getViewPort() {
        Display display = getDisplay();
        if (display == null || getWidth() == 0 || getHeight() == 0) return null;
        return new ViewPort.Builder(new Rational(getWidth(), getHeight()), display.getRotation()).build();
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory(getWidth(), getHeight());
    }
}
