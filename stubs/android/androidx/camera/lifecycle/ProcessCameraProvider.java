// Device stand-in for CameraX (androidx.camera.lifecycle.ProcessCameraProvider): binds use cases to
// the image-file camera (androidx.camera.core.ImageFileCamera) for a lifecycle owner.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageFileCamera;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The camera opens on the first bind, runs while its owner is started, and closes when the last
 * use case is unbound or the owner is destroyed. Call on the main thread.
 */
public final class ProcessCameraProvider {
    private ImageFileCamera camera;
    private LifecycleOwner owner;
    private final LifecycleEventObserver observer = (source, event) -> {
        if (event == Lifecycle.Event.ON_START) camera.start();
        else if (event == Lifecycle.Event.ON_STOP) camera.stop();
        else if (event == Lifecycle.Event.ON_DESTROY) unbindAll();
    };

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(new ProcessCameraProvider());
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector selector, UseCaseGroup group) {
        if (owner != null && owner != lifecycleOwner)
            throw new IllegalStateException("The camera is bound to another lifecycle owner");
        ImageFileCamera device = camera == null ? ImageFileCamera.open() : camera;
        List<CameraInfo> chosen = selector.filter(Collections.singletonList(device));
        if (chosen.isEmpty()) throw new IllegalArgumentException("No available camera can be found");
        device.attach(group.getViewPort(), group.getUseCases());
        if (camera == null) {
            camera = device;
            owner = lifecycleOwner;
            // Adding the observer replays the owner's state, which starts a started owner's camera.
            lifecycleOwner.getLifecycle().addObserver(observer);
        }
        return device;
    }

    public void unbind(UseCase... useCases) {
        if (camera != null && camera.detach(Arrays.asList(useCases))) close();
    }

    public void unbindAll() {
        if (camera == null) return;
        camera.detach(camera.useCases());
        close();
    }

    private void close() {
        camera.stop();
        owner.getLifecycle().removeObserver(observer);
        camera = null;
        owner = null;
    }
}
