// Device stand-in for CameraX: a rear camera that films the picture file named by the system
// property camera.image (PNG or JPEG). Without the setting, or with a file it cannot decode, the
// camera binds but delivers no frames.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * While started, analysis frames go out about 20 times a second (a frame waits until the
 * previous one is closed), the preview shows the picture, and stills are taken on request.
 */
public final class ImageFileCamera implements Camera, CameraInfo, CameraControl {
    public static final String SETTING = "camera.image";
    private static final long FRAME_MS = 50L;

    private final Bitmap picture;
    private final MutableLiveData<Integer> torch = new MutableLiveData<>(TorchState.OFF);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<UseCase> useCases = new ArrayList<>();
    /** Frames made for each analysis use case at its resolution, and whether one is out. */
    private final Map<ImageAnalysis, FrameImage> frames = new IdentityHashMap<>();
    private final Map<ImageAnalysis, AtomicBoolean> outstanding = new IdentityHashMap<>();
    private ViewPort viewPort;
    private volatile ScheduledExecutorService shutter;

    private ImageFileCamera(Bitmap picture) {
        this.picture = picture;
    }

    /** Opens the camera on the picture the setting names. */
    public static ImageFileCamera open() {
        String path = System.getProperty(SETTING);
        Bitmap picture = null;
        if (path != null && !path.isEmpty()) {
            try {
                byte[] file = Files.readAllBytes(Paths.get(path));
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                picture = BitmapFactory.decodeByteArray(file, 0, file.length, options);
            } catch (IOException unreadable) {
                Log.w("ImageFileCamera", "Cannot read " + path, unreadable);
            }
            if (picture == null) Log.w("ImageFileCamera", "No picture in " + path);
        }
        return new ImageFileCamera(picture);
    }

    int lensFacing() {
        return CameraSelector.LENS_FACING_BACK;
    }

    /** The camera2 characteristics this camera has: only its lens facing. */
    @SuppressWarnings("unchecked")
    public <T> T characteristic(CameraCharacteristics.Key<T> key) {
        // Only LENS_FACING is answered, always as the back lens; every other key gives null,
        // whereas a device's camera2 characteristics report many keys.
        return CameraCharacteristics.LENS_FACING.equals(key)
                ? (T) Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK) : null;
    }

    public synchronized void attach(ViewPort viewPort, List<UseCase> added) {
        for (UseCase useCase : added) {
            if (useCase.camera != null && useCase.camera != this)
                throw new IllegalStateException("Use case is already bound to another camera");
            if (!useCases.contains(useCase)) useCases.add(useCase);
            useCase.camera = this;
        }
        if (viewPort != null) this.viewPort = viewPort;
        frames.clear();
        if (shutter != null) for (UseCase useCase : added)
            if (useCase instanceof Preview) refreshPreview((Preview) useCase);
    }

    /** Detaches the use cases; true when none is left. */
    public synchronized boolean detach(List<UseCase> removed) {
        for (UseCase useCase : removed) {
            if (!useCases.remove(useCase)) continue;
            useCase.camera = null;
            if (useCase instanceof Preview) showPreview((Preview) useCase, null);
        }
        return useCases.isEmpty();
    }

    public synchronized List<UseCase> useCases() {
        return new ArrayList<>(useCases);
    }

    /** Starts streaming, when there is a picture to stream. Call on the main thread. */
    public synchronized void start() {
        if (shutter != null || picture == null) return;
        shutter = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "image-file-camera");
            thread.setDaemon(true);
            return thread;
        });
        shutter.scheduleWithFixedDelay(this::deliverFrames, 0, FRAME_MS, TimeUnit.MILLISECONDS);
        for (UseCase useCase : useCases)
            if (useCase instanceof Preview) refreshPreview((Preview) useCase);
    }

    public synchronized void stop() {
        if (shutter == null) return;
        shutter.shutdownNow();
        shutter = null;
        torch.postValue(TorchState.OFF);
        for (UseCase useCase : useCases)
            if (useCase instanceof Preview) showPreview((Preview) useCase, null);
    }

    synchronized void refreshPreview(Preview preview) {
        showPreview(preview, shutter == null ? null : crop(picture));
    }

    private void showPreview(Preview preview, Bitmap frame) {
        Preview.SurfaceProvider provider = preview.surfaceProvider();
        if (provider == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) provider.onFrame(frame);
        else main.post(() -> provider.onFrame(frame));
    }

    /** The part of the picture the viewport shows. */
    private Bitmap crop(Bitmap source) {
        Rect visible = cropRect(source);
        return Bitmap.createBitmap(source, visible.left, visible.top, visible.width(), visible.height());
    }

    private Rect cropRect(Bitmap image) {
        ViewPort port = viewPort;
        return port == null ? new Rect(0, 0, image.getWidth(), image.getHeight())
                : port.cropRect(image.getWidth(), image.getHeight());
    }

    private Bitmap scaled(UseCase useCase) {
        float scale = useCase.scaleFor(picture.getWidth(), picture.getHeight());
        if (scale >= 1f) return picture.copy(Bitmap.Config.ARGB_8888, false);
        return Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
                Math.max(1, Math.round(picture.getHeight() * scale)), true);
    }

    private void deliverFrames() {
        List<ImageAnalysis> analyses = new ArrayList<>();
        synchronized (this) {
            for (UseCase useCase : useCases)
                if (useCase instanceof ImageAnalysis) analyses.add((ImageAnalysis) useCase);
        }
        for (ImageAnalysis analysis : analyses) {
            ImageAnalysis.Target target = analysis.target();
            if (target == null) continue;
            AtomicBoolean busy;
            FrameImage template;
            synchronized (this) {
                busy = outstanding.computeIfAbsent(analysis, ignored -> new AtomicBoolean());
                template = frames.get(analysis);
                if (template == null) {
                    Bitmap frame = scaled(analysis);
                    template = FrameImage.of(frame, cropRect(frame), null);
                    frames.put(analysis, template);
                }
            }
            if (!busy.compareAndSet(false, true)) continue;
            FrameImage image = template.again(() -> busy.set(false));
            try {
                target.executor.execute(() -> target.analyzer.analyze(image));
            } catch (RejectedExecutionException stopped) {
                image.close();
            }
        }
    }

    void takePicture(ImageCapture capture, Executor executor, ImageCapture.OnImageCapturedCallback callback) {
        ScheduledExecutorService running = shutter;
        Runnable still = () -> {
            try {
                Bitmap frame = scaled(capture);
                FrameImage image = FrameImage.of(frame, cropRect(frame), null);
                executor.execute(() -> callback.onCaptureSuccess(image));
            } catch (RuntimeException | OutOfMemoryError failure) {
                executor.execute(() -> callback.onError(new ImageCaptureException(
                        ImageCapture.ERROR_CAPTURE_FAILED, "Capture failed", failure)));
            }
        };
        try {
            if (running == null) throw new RejectedExecutionException();
            running.execute(still);
        } catch (RejectedExecutionException closed) {
            executor.execute(() -> callback.onError(new ImageCaptureException(
                    ImageCapture.ERROR_CAMERA_CLOSED, "Camera is closed", null)));
        }
    }

    @Override public CameraControl getCameraControl() {
        return this;
    }

    @Override public CameraInfo getCameraInfo() {
        return this;
    }

    @Override public LiveData<Integer> getTorchState() {
        return torch;
    }

    /**
     * Always true whatever file is filmed, unlike CameraX, where this reflects whether the
     * device's camera has a flash unit.
     */
    @Override public boolean hasFlashUnit() {
        return true;
    }

    /** Points outside what the preview shows can't be metered. */
    @Override public boolean isFocusMeteringSupported(FocusMeteringAction action) {
        MeteringPoint point = action.point;
        return point.x >= 0 && point.x <= 1 && point.y >= 0 && point.y <= 1;
    }

    @Override public ListenableFuture<Void> enableTorch(boolean on) {
        if (shutter == null) return Futures.immediateFailedFuture(
                new IllegalStateException("Camera is not active."));
        torch.postValue(on ? TorchState.ON : TorchState.OFF);
        return Futures.immediateFuture(null);
    }

    /** A fixed-focus picture is always in focus once the camera runs. */
    @Override public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        if (shutter == null) return Futures.immediateFailedFuture(
                new IllegalStateException("Camera is not active."));
        if (!isFocusMeteringSupported(action)) return Futures.immediateFailedFuture(
                new IllegalArgumentException("Metering point is outside the view"));
        // Resolves at once without metering anything, so it never reports a failed autofocus lock
        // the way a real camera's focus scan can.
        return Futures.immediateFuture(new FocusMeteringResult((action.modes & FocusMeteringAction.FLAG_AF) != 0));
    }
}
