/*
 * Runs a live camera screen that reads a trading card by text recognition and returns the matched
 * card's printing ids to the caller. Each analysis frame arrives on the single-thread `frames`
 * executor, where it tracks the card outline, crops either the guide box or the outline, and runs
 * a recognizer pass; agreeing matches within a short window finish the scan. A manual or automatic
 * capture instead freezes one frame and reads it in passes that grow more specific, ending in a
 * match, a suggestion dialog or a retake. The frame comes from a short still-photo burst when
 * ImageCapture is bound, otherwise from the next analysis frame. The `reading` flag lets one
 * recognizer pass run at a time, while `pendingCapture`, `matched`, `armed` and `active` decide
 * which stages may still act.
 */
package ie.elrodor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LiveScanActivity extends ComponentActivity {
    /**
     * Result extra key, filled in completeScan with the ids of the matched card.
     */
    static final String EXTRA_PRINTINGS = "printing_ids";
    /**
     * Key read from the launching intent and from saved state, and echoed back in the result so
     * the caller can keep the mode.
     */
    static final String EXTRA_CARD_SHOW = "card_show_mode";
    private static final int INK = 0xff062632;
    private static final int LIME = 0xffdeff39;
    /**
     * Agreeing live reads needed before a match is accepted; recognize adds one when the match is
     * not exact, so an exact match needs 2 reads and a non-exact one needs 3.
     */
    private static final int REQUIRED_MATCHES = 2;
    /**
     * Minimum gap between live recognizer passes; outline tracking runs more often, on
     * EDGE_INTERVAL_MS.
     */
    private static final long FRAME_INTERVAL_MS = 105L;
    /**
     * A new read only extends the streak if it names the same card within this many milliseconds
     * of the last match; a miss resets the streak only once this window has passed.
     */
    private static final long MATCH_WINDOW_MS = 650L;
    /**
     * Delay between showMatch and completeScan, so the overlay can draw its matched state before
     * the activity finishes.
     */
    private static final long MATCH_CONFIRMATION_MS = 100L;
    /**
     * The outline detector runs at most once per 75 ms; frames in between reuse the cached
     * outline.
     */
    private static final long EDGE_INTERVAL_MS = 75L;
    /**
     * A lost outline is still reported and drawn for up to 300 ms after the detector last found
     * it.
     */
    private static final long EDGE_HOLD_MS = 300L;
    /**
     * Still photos taken per capture; only the sharpest one is kept and read.
     */
    private static final int BURST_FRAMES = 3;
    /**
     * After this delay a capture that is still pending is failed; failCapture ignores it once the
     * request has finished or been replaced.
     */
    private static final long CAPTURE_TIMEOUT_MS = 8_000L;

    /**
     * Scan area in view-normalized 0..1 coordinates, plus the tap point that placed it, or null
     * when the box is centred automatically. Code compares targets by reference (`tracked.target
     * == selected`, `selected != target`), so replacing the object, even with equal values, makes
     * in-flight live results and the cached outline for the old target stale.
     */
    private static final class ScanTarget {
        final RectF guide;
        final PointF tap;

        ScanTarget(RectF guide, PointF tap) {
            this.guide = guide;
            this.tap = tap;
        }
    }

    /**
     * Ties an outline to the target it was found for, so readers can reject an outline left over
     * from an earlier target.
     */
    private static final class TrackedCard {
        final ScanTarget target;
        final CardOutlineDetector.Outline edges;

        TrackedCard(ScanTarget target, CardOutlineDetector.Outline edges) {
            this.target = target;
            this.edges = edges;
        }
    }

    /**
     * All the state of one capture from request to result. It is shared by the UI thread, the
     * `frames` executor and camera callbacks, and async steps compare it by identity with
     * `pendingCapture` to drop work for a capture that has ended.
     */
    private static final class CaptureRequest {
        final RectF area;
        final CardOutlineDetector.Outline edges;
        /**
         * Set once something has taken the job of supplying the frame. Analysis frames capture
         * only while it is false, so resetting it lets the next analysis frame supply the picture.
         */
        boolean frameClaimed;
        /**
         * True when live recognition started the capture; on failure the screen then returns to
         * live preview by itself instead of waiting for Retake.
         */
        boolean automatic;
        /**
         * Text from the live frame that set off an automatic capture; it stays empty for manual
         * captures, which turns off the corroborated-title step.
         */
        String liveText = "";
        /**
         * Volatile because burst callbacks on the `frames` thread and cleanup on the UI thread
         * both read it.
         */
        volatile boolean cancelled;
        /**
         * Unaligned crop shown as the frozen image and reused by the later fallback passes;
         * `aligned` is its perspective-corrected copy, or the same object when no alignment
         * happened.
         */
        Bitmap frame;
        Bitmap aligned;
        /**
         * Sharpest burst photo so far and its score; the photo is owned here until advanceBurst
         * hands it on or discardBurst recycles it.
         */
        Bitmap bestFrame;
        double bestQuality;
        /**
         * Counts finished burst shots, both successful and failed, so the burst always ends after
         * BURST_FRAMES callbacks.
         */
        int burstCount;
        /**
         * True while manual sensor options are applied; restoreExposure clears them once and
         * resets the flag.
         */
        boolean manualExposure;
        /**
         * Guards against starting the capture reading chain twice, since releaseReader calls
         * readCapturedFrame again after each pass.
         */
        boolean readStarted;
        /**
         * Text gathered from every finished pass, joined with newlines, which later matchers
         * receive as extra evidence.
         */
        String ocrText = "";
        /**
         * Best non-exact candidate seen so far; most passes only fill it when empty, but the
         * inverted collector pass replaces it with any evidence match it finds.
         */
        CardScan.Match suggestion;

        CaptureRequest(RectF area, CardOutlineDetector.Outline edges) {
            this.area = area;
            this.edges = edges;
        }
    }

    /**
     * Single thread for the analyzer, burst callbacks, catalogue loading and detector or
     * collector-reader work. Fields touched only here, such as `lastFrame`, `detector`,
     * `previousOutline` and `cropPixels`, therefore need no locking.
     */
    private final ExecutorService frames = Executors.newSingleThreadExecutor();
    /**
     * True while one recognizer pass owns the recognizer, live or capture. It is claimed with
     * compareAndSet and freed by releaseReader, which also retries a captured frame that is
     * waiting to be read.
     */
    private final AtomicBoolean reading = new AtomicBoolean();
    private final TextRecognizer recognizer =
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    /**
     * Null until the catalogue loads on `frames`; live reading is skipped and capture matchers
     * yield nothing until then.
     */
    private volatile CardScan.Index scanner;
    /**
     * Placeholder box used before layout; onSizeChanged replaces it with one sized to the overlay.
     */
    private volatile ScanTarget target =
            new ScanTarget(new RectF(.12f, .16f, .88f, .84f), null);
    /**
     * False in card show mode until the user taps a card; live reading, capture and the overlay
     * drawing all wait for it.
     */
    private volatile boolean armed = true;
    /**
     * Set once a result or a printing confirmation is showing; it stops analysis, focusing, taps
     * and further captures.
     */
    private volatile boolean matched;
    /**
     * Non-null while a capture runs; the live analyzer then stops reading and only supplies the
     * capture frame.
     */
    private volatile CaptureRequest pendingCapture;
    /**
     * One focus request at a time: focusPending blocks new ones until the current one completes,
     * and analyze re-focuses when lastFocus is more than 2.5 s old.
     */
    private volatile boolean focusPending;
    private volatile long lastFocus;
    private boolean cardShowMode;
    private PreviewView preview;
    private TextView status;
    private TextView hint;
    private TargetOverlay overlay;
    private Switch modeSwitch;
    private ImageView frozenFrame;
    private Button captureButton;
    private Button torchButton;
    /**
     * True while a capture shows a failure or a suggestion; the main button then reads Retake and
     * restores the live preview.
     */
    private boolean captureFailed;
    private ProcessCameraProvider cameraProvider;
    private Preview cameraPreview;
    private ImageAnalysis analysis;
    private ImageCapture photoCapture;
    private CardOutlineDetector detector;
    private CollectorReader collectorReader;
    /**
     * Makes CardOutlineDetector.create run only once, so a null result or a later failure leaves
     * outline detection off for this activity.
     */
    private boolean detectorInitialized;
    /**
     * Reused direct buffer for copying crops; it only grows, by at least a quarter each time, to
     * limit reallocation as crop sizes vary.
     */
    private ByteBuffer cropPixels;
    private Camera camera;
    /**
     * Latest focus, autofocus and exposure metadata from preview frames, written on the camera
     * callback thread; the exposure values seed the manual exposure plan for stills.
     */
    private volatile Float lensDistance;
    private volatile Integer autofocusState;
    private volatile Long exposureNanos;
    private volatile Integer exposureIso;
    private volatile boolean active;
    /**
     * Time of the last live recognizer pass, throttled by FRAME_INTERVAL_MS and reset to 0 when
     * the target changes.
     */
    private long lastFrame;
    /**
     * Length of the current streak of agreeing live reads for `matchingCard`.
     */
    private int matches;
    private CardScan.Match matchingCard;

    /**
     * Latest outline published by track on `frames` and read by the overlay and the UI thread;
     * null when no card edge is visible.
     */
    private volatile TrackedCard outline;
    /**
     * Learned from live results while the box is centred: true when reading the guide box has been
     * doing better than reading the outline crop.
     */
    private volatile boolean preferGuide;
    /**
     * Time of the last live match, used for MATCH_WINDOW_MS.
     */
    private long lastMatch;
    /**
     * Time of the last automatic capture, spacing them at least 4 s apart.
     */
    private long lastAutomaticCapture;
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Saved state wins over the intent, so a recreated screen keeps the switch position the
        // user chose.
        cardShowMode = saved == null
                ? getIntent().getBooleanExtra(EXTRA_CARD_SHOW, false)
                : saved.getBoolean(EXTRA_CARD_SHOW);
        // Card show mode starts disarmed, so nothing is read until the user taps a card.
        armed = !cardShowMode;
        // Remove leftover capture files from the cache.
        new File(getCacheDir(), "scanner-last-capture.jpg").delete();
        new File(getCacheDir(), "scanner-last-capture.tmp").delete();
        // Builds the views first, since the loader callback and the camera code below write to
        // `status`, `hint` and `overlay`.
        showViewfinder();
        // The catalogue loads on the analyzer thread, so analysis frames queue behind it; once
        // `scanner` is set the instructions refresh on the UI thread.
        frames.execute(() -> {
            try (FixtureCatalogue fixture = new FixtureCatalogue(this)) {
                scanner = fixture.scannerIndex();
                runOnUiThread(this::updateInstructions);
            } catch (RuntimeException error) {
                // On failure `scanner` stays null: the camera still runs, but live reading is
                // skipped and the title dialog does nothing.
                runOnUiThread(() -> unavailable("Could not load the scanner catalogue."));
            }
        });
        // Registering the permission launcher here, inside onCreate, meets the rule that launchers
        // must be registered before the activity is started.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) startCamera();
        else registerForActivityResult(
                        new ActivityResultContracts.RequestPermission(),
                        granted -> {
                            if (granted) startCamera();
                            else unavailable("Camera permission is off.");
                        })
                .launch(Manifest.permission.CAMERA);
    }

    /** Keep card show mode across recreation. */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(EXTRA_CARD_SHOW, cardShowMode);
    }

    @Override protected void onStart() {
        super.onStart();
        // `active` gates the analyzer, capture callbacks and completeScan, so nothing acts while
        // the screen is hidden.
        active = true;
    }

    @Override protected void onStop() {
        active = false;
        // Leaving the screen drops the live streak and any capture in progress, so returning
        // starts a fresh scan.
        matches = 0;
        if (pendingCapture != null) restoreLivePreview();
        // A shown match or printing dialog is undone, so the activity does not finish in the
        // background through completeScan.
        if (matched) {
            matched = false;
            resetTarget();
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        active = false;
        // Clears the analyzer first so no new frame reaches `analyze` during teardown.
        if (analysis != null) analysis.clearAnalyzer();
        if (cameraProvider != null && cameraPreview != null && analysis != null) {
            if (photoCapture != null) cameraProvider.unbind(photoCapture);
            cameraProvider.unbind(cameraPreview, analysis);
        }
        // The detector and collector reader are closed on `frames`, the only thread that uses
        // them; queued before shutdown, the task still runs after work already waiting.
        frames.execute(() -> {
            if (detector != null) detector.close();
            if (collectorReader != null) collectorReader.close();
        });
        frames.shutdown();
        // Closes the text recognizer; completion listeners of passes still running then meet
        // `active == false` and drop their work.
        recognizer.close();
        super.onDestroy();
    }

    private void showViewfinder() {
        // On API 30 and above the layout draws behind the system bars, and the insets listener
        // below pads the content back inside them.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(INK);
        getWindow().setNavigationBarColor(INK);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(INK);
        // Pads the root by the system bar and cutout insets on API 30+; older versions skip this
        // because the window still fits system windows there.
        screen.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            }
            return insets;
        });

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(6), dp(16), dp(6));
        Button close = new Button(this);
        close.setText("‹  Back");
        close.setAllCaps(false);
        close.setMinHeight(dp(48));
        close.setTextColor(Color.WHITE);
        close.setBackgroundTintList(
                ColorStateList.valueOf(MainActivity.DARK));
        close.setOnClickListener(view -> finish());
        header.addView(close);

        TextView title = label("Scan a card ⓘ", 20, Color.WHITE, true);
        LinearLayout.LayoutParams titleLayout =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleLayout.setMarginStart(dp(16));
        header.addView(title, titleLayout);
        // The title shows catalogue coverage only once the scanner has loaded; taps before that do
        // nothing.
        title.setOnClickListener(view -> {
            if (scanner == null) return;
            new AlertDialog.Builder(this)
                    .setTitle("English scanner coverage")
                    .setMessage(scanner.coverage())
                    .setPositiveButton("Close", null)
                    .show();
        });
        title.setContentDescription("Scanner coverage");

        torchButton = new Button(this);
        torchButton.setAllCaps(false);
        torchButton.setText("Torch");
        torchButton.setTextColor(Color.WHITE);
        torchButton.setBackgroundTintList(
                ColorStateList.valueOf(MainActivity.DARK));
        torchButton.setVisibility(View.GONE);
        // Switches the torch to the opposite of its observed state; a null state counts as off, so
        // the torch is turned on.
        torchButton.setOnClickListener(view -> {
            if (camera != null) camera.getCameraControl().enableTorch(
                    !Integer.valueOf(TorchState.ON)
                            .equals(camera.getCameraInfo().getTorchState().getValue()));
        });
        header.addView(torchButton);
        screen.addView(header);

        modeSwitch = new Switch(this);
        modeSwitch.setText("Card Show Mode");
        modeSwitch.setTextColor(Color.WHITE);
        modeSwitch.setTextSize(15);
        modeSwitch.setPadding(dp(20), 0, dp(20), 0);
        modeSwitch.setMinHeight(dp(48));
        modeSwitch.setChecked(cardShowMode);
        // Changing mode resets the target, which disarms in card show mode and re-arms otherwise.
        modeSwitch.setOnCheckedChangeListener((view, enabled) -> {
            cardShowMode = enabled;
            resetTarget();
        });
        screen.addView(modeSwitch);

        FrameLayout cameraFrame = new FrameLayout(this);
        preview = new PreviewView(this);
        // COMPATIBLE mode draws the preview in a TextureView, so the overlay and the frozen image
        // can stack above it in the FrameLayout.
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        cameraFrame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        overlay = new TargetOverlay();
        cameraFrame.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        // The frozen frame sits on top and stays hidden until a capture delivers its picture.
        frozenFrame = new ImageView(this);
        frozenFrame.setBackgroundColor(INK);
        frozenFrame.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frozenFrame.setContentDescription("Captured scan area");
        frozenFrame.setVisibility(View.GONE);
        cameraFrame.addView(frozenFrame, new FrameLayout.LayoutParams(-1, -1));
        // Weight 1 with zero height makes the camera area fill the space left between header and
        // footer.
        screen.addView(cameraFrame,
                new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(20), dp(13), dp(20), dp(16));
        status = label("Centre one English card", 17, LIME, true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(status);
        hint = label("Fit the whole card in the box. Tap a different card to move the box.",
                14, 0xffc5e7e2, false);
        hint.setPadding(0, dp(4), 0, 0);
        footer.addView(hint);
        captureButton = new Button(this);
        captureButton.setAllCaps(false);
        captureButton.setTextSize(16);
        captureButton.setTextColor(INK);
        captureButton.setMinHeight(dp(52));
        // The tint uses the enabled-state colour when the button is enabled and the fallback
        // colour otherwise.
        captureButton.setBackgroundTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{MainActivity.ORANGE, 0xff8aa4a8}));
        // The same button captures or, after a failure or suggestion, restores the live preview.
        captureButton.setOnClickListener(view -> {
            if (captureFailed) restoreLivePreview();
            else requestCapture();
        });
        LinearLayout.LayoutParams capture =
                new LinearLayout.LayoutParams(-1, -2);
        capture.topMargin = dp(10);
        footer.addView(captureButton, capture);
        screen.addView(footer);
        setContentView(screen);
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(getWindow(), screen);
        bars.setAppearanceLightStatusBars(false);
        bars.setAppearanceLightNavigationBars(false);
        screen.requestApplyInsets();
        updateInstructions();
        // Capture and focusing need a streaming preview, so the stream state is mirrored into
        // `previewStreaming` and the button refreshed.
        preview.getPreviewStreamState().observe(this, state ->
                {
                    previewStreaming = state == PreviewView.StreamState.STREAMING;
                    updateCaptureButton();
                });
        updateCaptureButton();
    }

    private void startCamera() {
        // Starts a throwaway recognizer pass on a blank bitmap while holding `reading`, so live
        // passes wait until it completes.
        warmReader();
        ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            // The provider can arrive after the user has left; binding is skipped then.
            if (isFinishing() || isDestroyed()) return;
            try {
                cameraProvider = future.get();
                // Binding needs a laid-out preview for its viewport, so it waits for the first
                // non-empty layout and then removes its own listener.
                if (preview.getWidth() > 0 && preview.getHeight() > 0) bindCamera();
                else preview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override public void onLayoutChange(
                            View view, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (right <= left || bottom <= top) return;
                        view.removeOnLayoutChangeListener(this);
                        bindCamera();
                    }
                });
            } catch (Exception error) {
                unavailable("Could not start the camera.");
            }
        }, getMainExecutor());
    }

    private void warmReader() {
        Bitmap blank = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // Claims the recognizer before the pass; both the completion listener and the failure path
        // recycle the bitmap and release it.
        reading.set(true);
        try {
            recognizer.process(InputImage.fromBitmap(blank, 0))
                    .addOnCompleteListener(task -> {
                        blank.recycle();
                        releaseReader();
                    });
        } catch (RuntimeException error) {
            blank.recycle();
            releaseReader();
        }
    }

    private void bindCamera() {
        if (isFinishing() || isDestroyed()) return;
        // getViewPort returns null when the preview has no size or display yet; the screen then
        // only shows an error.
        ViewPort viewPort = preview.getViewPort();
        if (viewPort == null) {
            unavailable("Could not open the viewfinder.");
            return;
        }
        // All three use cases share the display rotation, so analysis frames and stills come out
        // upright in the same orientation as the preview.
        int rotation = preview.getDisplay().getRotation();
        CameraSelector detailCamera = detailCameraSelector();
        try {
            Preview.Builder previewBuilder = new Preview.Builder()
                    .setTargetRotation(rotation);
            // Copies focus, autofocus and exposure metadata from every preview frame into volatile
            // fields; this runs on the camera thread, so only plain writes happen here.
            new Camera2Interop.Extender<>(previewBuilder).setSessionCaptureCallback(
                    new CameraCaptureSession.CaptureCallback() {
                        @Override public void onCaptureCompleted(
                                CameraCaptureSession session,
                                android.hardware.camera2.CaptureRequest request,
                                TotalCaptureResult result) {
                            lensDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                            autofocusState = result.get(CaptureResult.CONTROL_AF_STATE);
                            exposureNanos = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                            exposureIso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                        }
                    });
            cameraPreview = previewBuilder.build();
            cameraPreview.setSurfaceProvider(preview.getSurfaceProvider());
            // Analysis asks for about 1600x1200 and keeps only the latest frame, so slow passes
            // drop frames instead of queueing them. Rotated RGBA output lets copyScanArea copy
            // rows straight into ARGB_8888 bitmaps using upright, view-aligned coordinates.
            analysis = new ImageAnalysis.Builder()
                    .setTargetRotation(rotation)
                    .setResolutionSelector(new ResolutionSelector.Builder()
                            .setResolutionStrategy(new ResolutionStrategy(
                                    new Size(1600, 1200),
                                    ResolutionStrategy
                                            .FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                            .build())
                    .setBackpressureStrategy(
                            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageRotationEnabled(true)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build();
            // The analyzer runs on `frames`, the same thread as catalogue loading and detector
            // work.
            analysis.setAnalyzer(frames, this::analyze);
            // Still photos ask for about 3264x2448 with minimal latency; they feed the burst
            // capture path.
            photoCapture = new ImageCapture.Builder()
                    .setTargetRotation(rotation)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setResolutionSelector(new ResolutionSelector.Builder()
                            .setResolutionStrategy(new ResolutionStrategy(
                                    new Size(3264, 2448),
                                    ResolutionStrategy
                                            .FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                            .build())
                    .build();
            try {
                // The shared viewport crops preview, analysis and stills to the same field of
                // view, so a normalized rect from the overlay maps onto each of them.
                camera = cameraProvider.bindToLifecycle(
                        this, detailCamera,
                        new UseCaseGroup.Builder()
                                .setViewPort(viewPort)
                                .addUseCase(cameraPreview)
                                .addUseCase(analysis)
                                .addUseCase(photoCapture)
                                .build());
            } catch (RuntimeException imageLimit) {
                // Fall back to preview and analysis when the camera cannot bind all three use cases.
                photoCapture = null;
                // Unbinds everything before retrying with two use cases; leaving `photoCapture`
                // null makes captures fall back to analysis frames.
                cameraProvider.unbindAll();
                camera = cameraProvider.bindToLifecycle(
                        this, detailCamera,
                        new UseCaseGroup.Builder()
                                .setViewPort(viewPort)
                                .addUseCase(cameraPreview)
                                .addUseCase(analysis)
                                .build());
            }
            // Clears the focus clock and asks for a first focus on the card as soon as the UI
            // thread is free.
            lastFocus = 0L;
            overlay.post(this::refreshCardFocus);
            // The torch button only appears on cameras with a flash unit, and its label follows
            // the observed torch state.
            if (camera.getCameraInfo().hasFlashUnit()) {
                torchButton.setVisibility(View.VISIBLE);
                camera.getCameraInfo().getTorchState().observe(this, state ->
                        torchButton.setText(state == TorchState.ON
                                ? "Torch on" : "Torch"));
            }
        } catch (RuntimeException error) {
            Log.w("BinderBeast", "Live camera could not bind", error);
            unavailable("Could not open the rear camera.");
        }
    }

    /**
     * Picks a back camera, ordering all candidates by descending detailScore; binding uses the
     * first camera of the filtered list.
     */
    private CameraSelector detailCameraSelector() {
        return new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .addCameraFilter(cameras -> {
                    List<CameraInfo> ranked = new ArrayList<>(cameras);
                    ranked.sort((first, second) -> Double.compare(
                            detailScore(second), detailScore(first)));
                    return ranked;
                })
                .build();
    }

    /**
     * Scores a camera for close-up detail. For example, a lens with a positive minimum focus
     * distance and a 6.4x4.8 mm sensor scores 10000 + 30.72, while a lens reporting 0 or nothing
     * scores only its sensor area, so any lens with a positive minimum focus distance outranks one
     * without. Read failures score 0.
     */
    private double detailScore(CameraInfo info) {
        try {
            Camera2CameraInfo details = Camera2CameraInfo.from(info);
            Float minimumFocus = details.getCameraCharacteristic(
                    CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            SizeF sensor = details.getCameraCharacteristic(
                    CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            float macro = minimumFocus != null && minimumFocus > 0f ? 10_000 : 0;
            float size = sensor == null ? 0 : sensor.getWidth() * sensor.getHeight();
            return macro + size;
        } catch (RuntimeException ignored) {
            return 0d;
        }
    }

    private void refreshCardFocus() {
        // Skips while scanning is paused, a capture runs, the preview is not streaming or a focus
        // request is still open.
        if (!active || camera == null || matched || pendingCapture != null
                || !previewStreaming || focusPending) return;
        ScanTarget selected = target;
        TrackedCard tracked = outline;
        // The tracked outline is used only when it belongs to the current target and either the
        // user tapped or live results have not favoured the guide box.
        boolean trackedSelected = tracked != null && tracked.target == selected
                && (selected.tap != null || !preferGuide);
        focusCard(selected.guide, trackedSelected ? tracked.edges : null);
    }

    private ListenableFuture<FocusMeteringResult> focusCard(
            RectF area, CardOutlineDetector.Outline edges) {
        if (camera == null || preview.getWidth() == 0 || preview.getHeight() == 0)
            return null;
        // Chooses a point 28% across and 78% down the guide box, or 87% down when an outline is
        // known. For the default guide (.12..88 by .16..84) that gives x = .12 + .76 * .28 = .3328
        // and y = .16 + .68 * .78 = .6904.
        float across = .28f;
        float down = edges == null ? .78f : .87f;
        float x = area.left + area.width() * across;
        float y = area.top + area.height() * down;
        // With an outline the same fractions are applied by bilinear interpolation between its
        // four corners. The points are read in the order top-left, top-right, bottom-right,
        // bottom-left, matching the order alignCard maps them in, so the point follows a tilted
        // card.
        if (edges != null) {
            float[] points = edges.points;
            x = (1f - down) * ((1f - across) * points[0] + across * points[2])
                    + down * ((1f - across) * points[6] + across * points[4]);
            y = (1f - down) * ((1f - across) * points[1] + across * points[3])
                    + down * ((1f - across) * points[7] + across * points[5]);
        }
        FocusMeteringAction action = new FocusMeteringAction.Builder(
                preview.getMeteringPointFactory().createPoint(
                        x * preview.getWidth(), y * preview.getHeight(), .12f),
                FocusMeteringAction.FLAG_AF)
                .setAutoCancelDuration(4, TimeUnit.SECONDS)
                .build();
        // Returns null when metering is unsupported; requestCapture then shoots at once instead of
        // waiting for focus.
        if (!camera.getCameraInfo().isFocusMeteringSupported(action)) return null;
        try {
            // The flag and timestamp are set before the call, and the listener clears the flag on
            // the main thread whether focusing succeeded or failed.
            focusPending = true;
            lastFocus = SystemClock.elapsedRealtime();
            ListenableFuture<FocusMeteringResult> result =
                    camera.getCameraControl().startFocusAndMetering(action);
            result.addListener(() -> focusPending = false,
                    ContextCompat.getMainExecutor(this));
            return result;
        } catch (RuntimeException rejected) {
            focusPending = false;
            return null;
        }
    }

    private void analyze(ImageProxy image) {
        try {
            // While a capture is pending, only the first frame after the request is claimed, and
            // only when no still capture exists because requestCapture pre-claims otherwise; all
            // other frames are dropped.
            CaptureRequest captureRequest = pendingCapture;
            if (captureRequest != null) {
                if (active && !captureRequest.frameClaimed) {
                    captureRequest.frameClaimed = true;
                    captureFrame(image, captureRequest);
                }
                return;
            }
            if (!active || !armed || matched) return;

            long now = SystemClock.elapsedRealtime();
            ScanTarget selected = target;
            // Outline tracking runs on every allowed frame, even between recognizer passes, so the
            // overlay follows the card smoothly.
            CardOutlineDetector.Outline card = track(image, selected, now);
            // Re-focuses roughly every 2.5 s during live scanning; the request is posted to the UI
            // thread, where the camera calls run.
            if (now - lastFocus > 2_500 && !focusPending) {
                lastFocus = now;
                overlay.post(this::refreshCardFocus);
            }
            // With a tapped target a visible outline is required before reading. The compareAndSet
            // claims the recognizer; recognize releases it when its pass ends or fails.
            if (scanner == null || (card == null && selected.tap != null)
                    || now - lastFrame < FRAME_INTERVAL_MS
                    || !reading.compareAndSet(false, true)) return;

            lastFrame = now;
            boolean useOutline = card != null && (selected.tap != null || !preferGuide);
            RectF area = useOutline ? cropAround(card.bounds) : selected.guide;
            recognize(image, area, selected, useOutline ? card : null);
        } finally {
            image.close();
        }
    }

    private CardOutlineDetector.Outline track(
            ImageProxy image, ScanTarget selected, long now) {
        // A new target object discards outline history and clears `lastFrame`, so the first frame
        // for it is read without waiting.
        if (edgeTarget != selected) {
            edgeTarget = selected;
            previousOutline = null;
            lastOutlineFrame = 0L;
            lastFrame = 0L;
        }
        // Between detector runs the cached outline is returned, but only if it belongs to this
        // target.
        if (now - lastOutlineFrame < EDGE_INTERVAL_MS) {
            TrackedCard snapshot = outline;
            return snapshot != null && snapshot.target == selected ? snapshot.edges : null;
        }
        lastOutlineFrame = now;
        try {
            // The detector is created lazily on this thread and only once; a null result simply
            // leaves detection off.
            if (!detectorInitialized) {
                detectorInitialized = true;
                detector = CardOutlineDetector.create();
            }
            if (detector != null) {
                CardOutlineDetector.Outline seen = detector.find(
                        image, selected.guide, selected.tap, previousOutline);
                // A new sighting is merged with the previous outline through `follow`, and the
                // sighting time is recorded for EDGE_HOLD_MS.
                if (seen != null) {
                    previousOutline = previousOutline == null
                            ? seen : previousOutline.follow(seen);
                    lastOutlineSeen = now;
                } else if (selected.tap == null
                        && now - lastOutlineSeen > EDGE_HOLD_MS) {
                    previousOutline = null;
                }
            }
        } catch (RuntimeException | UnsatisfiedLinkError error) {
            Log.w("BinderBeast", "Card outline unavailable", error);
            if (detector != null) detector.close();
            detector = null;
            previousOutline = null;
        }
        // Publishes the outline only while it was seen within EDGE_HOLD_MS; the overlay is redrawn
        // only when an outline appears, changes or disappears, not while both old and new are
        // null.
        CardOutlineDetector.Outline visible =
                now - lastOutlineSeen <= EDGE_HOLD_MS ? previousOutline : null;
        if (visible != null || outline != null) {
            outline = visible == null ? null : new TrackedCard(selected, visible);
            overlay.postInvalidate();
        }
        TrackedCard current = outline;
        return current != null && current.target == selected ? current.edges : null;
    }

    /**
     * Widens the outline bounds by 4.5% of their size on each side and clamps to the frame. Bounds
     * .2..8 across (width .6) become .173..827.
     */
    private static RectF cropAround(RectF bounds) {
        float horizontal = bounds.width() * .045f;
        float vertical = bounds.height() * .045f;
        return new RectF(
                Math.max(0, bounds.left - horizontal),
                Math.max(0, bounds.top - vertical),
                Math.min(1, bounds.right + horizontal),
                Math.min(1, bounds.bottom + vertical));
    }

    private void requestCapture() {
        requestCapture(false, "");
    }

    private void requestCapture(boolean automatic, String liveText) {
        // Ignored while inactive, disarmed, not yet streaming, already matched or already
        // capturing.
        if (!active || !armed || !previewStreaming || matched || pendingCapture != null)
            return;

        ScanTarget selected = target;
        TrackedCard tracked = outline;
        // Crops around the outline under the same rule live reading uses, otherwise the guide box;
        // the outline also drives perspective alignment later.
        boolean useOutline = tracked != null && tracked.target == selected
                && (selected.tap != null || !preferGuide);
        CaptureRequest request = new CaptureRequest(
                useOutline ? cropAround(tracked.edges.bounds) : selected.guide,
                useOutline ? tracked.edges : null);
        request.automatic = automatic;
        request.liveText = liveText;
        // Publishing the request makes `analyze` stop live reading and, when no still capture
        // exists, claim the next frame for it.
        pendingCapture = request;
        updateCaptureButton();
        status.setText("Capturing…");
        // The timeout fails this exact request object; if the capture has finished or been
        // replaced by then, failCapture returns early.
        overlay.postDelayed(() -> failCapture(
                request, "Could not read the frame in time."),
                CAPTURE_TIMEOUT_MS);
        // Only the first of the focus-completion path and the 1.5 s fallback starts the photo, and
        // only while this request is still current, active and not failed.
        if (photoCapture != null) {
            // The still photo supplies the frame, so analysis frames are not claimed.
            request.frameClaimed = true;
            AtomicBoolean started = new AtomicBoolean();
            Runnable capture = () -> {
                if (started.compareAndSet(false, true)
                        && pendingCapture == request && active && !captureFailed)
                    takeDetailPhoto(request);
            };
            ListenableFuture<FocusMeteringResult> focus = focusCard(request.area, request.edges);
            // After focus settles there is a further 120 ms wait before the shot; when focusing
            // cannot start, the photo is taken at once.
            if (focus != null) focus.addListener(() ->
                            overlay.postDelayed(capture, 120L),
                            ContextCompat.getMainExecutor(this));
            else capture.run();
            overlay.postDelayed(capture, 1_500L);
        }
    }

    private void takeDetailPhoto(CaptureRequest request) {
        // Without still capture the request is unclaimed, so the next analysis frame supplies it.
        if (photoCapture == null) {
            request.frameClaimed = false;
            return;
        }
        // Only one start of the burst can happen, whether from the applied-options listener or the
        // 700 ms fallback.
        AtomicBoolean started = new AtomicBoolean();
        Runnable capture = () -> {
            if (!started.compareAndSet(false, true) || pendingCapture != request
                    || !active || captureFailed) return;
            status.setText("Taking a short burst...");
            takeBurstPhoto(request);
        };
        try {
            Camera2CameraInfo info = Camera2CameraInfo.from(camera.getCameraInfo());
            int[] capabilities = info.getCameraCharacteristic(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            // Manual exposure is planned only on cameras that advertise the manual sensor
            // capability and report both exposure-time and sensitivity ranges, and only once a
            // preview frame has reported exposure and ISO.
            boolean manual = false;
            if (capabilities != null) for (int capability : capabilities)
                if (capability
                        == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
                    manual = true;
            Range<Long> times = info.getCameraCharacteristic(
                    CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            Range<Integer> gains = info.getCameraCharacteristic(
                    CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            Long measured = exposureNanos;
            Integer gain = exposureIso;
            CaptureQuality.Exposure plan = manual && times != null && gains != null
                    && measured != null && gain != null
                    ? CaptureQuality.exposure(measured, gain,
                    times.getLower(), times.getUpper(),
                    gains.getLower(), gains.getUpper()) : null;
            if (plan != null) {
                request.manualExposure = true;
                // Turns auto-exposure off and applies the planned exposure time and ISO for the
                // burst; `manualExposure` records that it must be cleared afterwards.
                CaptureRequestOptions options = new CaptureRequestOptions.Builder()
                        .setCaptureRequestOption(
                                android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE,
                                android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE_OFF)
                        .setCaptureRequestOption(
                                android.hardware.camera2.CaptureRequest.SENSOR_EXPOSURE_TIME,
                                plan.nanos)
                        .setCaptureRequestOption(
                                android.hardware.camera2.CaptureRequest.SENSOR_SENSITIVITY,
                                plan.iso)
                        .build();
                ListenableFuture<Void> applied = Camera2CameraControl.from(
                        camera.getCameraControl()).setCaptureRequestOptions(options);
                // Once the options are applied, or rejected and auto-exposure restored, the burst
                // starts 80 ms later.
                applied.addListener(() -> {
                    try { applied.get(); } catch (Exception error) {
                        restoreExposure(request); }
                    overlay.postDelayed(capture, 80L);
                }, getMainExecutor());
                // If the options have not taken effect within 700 ms, auto-exposure is restored
                // and the burst starts anyway.
                overlay.postDelayed(() -> {
                    if (!started.get()) { restoreExposure(request); capture.run(); }
                }, 700L);
                return;
            }
        } catch (RuntimeException ignored) {
            // Fall back to automatic exposure when the manual settings cannot be read or applied.
            restoreExposure(request);
        }
        // Reached when no plan applies or reading the camera characteristics failed; the burst
        // starts at once with auto-exposure.
        capture.run();
    }

    private void takeBurstPhoto(CaptureRequest request) {
        // A burst that is no longer wanted is discarded, which also restores exposure and recycles
        // the best frame so far.
        if (pendingCapture != request || !active || captureFailed || request.cancelled) {
            discardBurst(request);
            return;
        }
        // The callback runs on `frames`, so it is serialized with the analyzer and the detector.
        photoCapture.takePicture(frames, new ImageCapture.OnImageCapturedCallback() {
            @Override public void onCaptureSuccess(ImageProxy photo) {
                Bitmap candidate = null;
                try {
                    // Crops the still to the request area, then aligns using an outline found in
                    // the still itself when possible, otherwise the live outline mapped into the
                    // crop, at up to 3000 px tall.
                    candidate = cropPhoto(photo, request.area);
                    CardOutlineDetector.Outline stillOutline = detector == null ? null
                            : detector.findCaptured(candidate);
                    Bitmap aligned = stillOutline == null
                            ? alignCard(candidate, request.area, request.edges, 3_000)
                            : alignCard(candidate, new RectF(0, 0, 1, 1), stillOutline, 3_000);
                    // When alignment produced a new bitmap the unaligned crop is recycled at once,
                    // so only one bitmap per shot stays alive.
                    if (aligned != candidate) { candidate.recycle(); candidate = aligned; }
                    // Keeps the sharpest shot: a better one replaces and recycles the previous
                    // best, and `candidate` is nulled so the finally block does not recycle the
                    // kept bitmap.
                    if (pendingCapture == request && active && !request.cancelled) {
                        double quality = frameSharpness(candidate);
                        if (request.bestFrame == null || quality > request.bestQuality) {
                            if (request.bestFrame != null) request.bestFrame.recycle();
                            request.bestFrame = candidate;
                            request.bestQuality = quality;
                            candidate = null;
                        }
                    }
                } catch (RuntimeException | OutOfMemoryError ignored) {
                    // A failed frame is skipped; the burst moves on.
                } finally {
                    if (candidate != null && !candidate.isRecycled()) candidate.recycle();
                    photo.close();
                    // Counting in finally, and also in onError, guarantees the burst advances
                    // after every shot whether it worked or not.
                    advanceBurst(request);
                }
            }

            @Override public void onError(ImageCaptureException error) {
                advanceBurst(request);
            }
        });
    }

    private double frameSharpness(Bitmap image) {
        // Scores a downscaled copy 360 px wide with at least 5 rows; a 2143x3000 frame is sampled
        // at 360x504.
        int width = 360;
        int height = Math.max(
                5, Math.round(image.getHeight() * width / (float) image.getWidth()));
        Bitmap sample = Bitmap.createScaledBitmap(image, width, height, true);
        try {
            int[] pixels = new int[width * height];
            sample.getPixels(pixels, 0, width, 0, 0, width, height);
            return CaptureQuality.sharpness(pixels, width, height);
        } finally {
            if (sample != image) sample.recycle();
        }
    }

    private void advanceBurst(CaptureRequest request) {
        // Incremented on the callback thread and read on the UI thread inside the posted block.
        request.burstCount++;
        runOnUiThread(() -> {
            if (pendingCapture == request && active && !captureFailed
                    && !request.cancelled) {
                // Takes the next shot until BURST_FRAMES have finished, then restores exposure and
                // hands the best shot on.
                if (request.burstCount < BURST_FRAMES) {
                    takeBurstPhoto(request);
                } else {
                    restoreExposure(request);
                    Bitmap best = request.bestFrame;
                    request.bestFrame = null;
                    // With no usable shot the request is unclaimed, so the next analysis frame
                    // becomes the capture frame instead.
                    if (best == null) {
                        request.frameClaimed = false;
                    } else deliverCapturedFrame(
                            request, best, best);
                }
            } else discardBurst(request);
        });
    }

    private void restoreExposure(CaptureRequest request) {
        // Clears the manual options at most once per request; errors from camera control are
        // ignored.
        if (request == null || !request.manualExposure) return;
        request.manualExposure = false;
        if (camera != null) try {
            Camera2CameraControl.from(camera.getCameraControl())
                    .clearCaptureRequestOptions();
        } catch (RuntimeException ignored) {
            // Ignored when the camera control rejects the call.
        }
    }

    private void discardBurst(CaptureRequest request) {
        // `cancelled` stops any further shot. The best frame is recycled on `frames`, the thread
        // whose burst callbacks write it, so the two never run at once.
        request.cancelled = true;
        restoreExposure(request);
        if (!frames.isShutdown())
            frames.execute(() -> {
                if (request.bestFrame != null) {
                    request.bestFrame.recycle();
                    request.bestFrame = null;
                }
            });
    }

    /**
     * Turns a still into a bitmap cropped to the shared viewport, rotated upright, then cropped to
     * the normalized area.
     */
    private Bitmap cropPhoto(ImageProxy photo, RectF area) {
        Bitmap frame = null;
        try {
            frame = photo.toBitmap();
            Rect visible = photo.getCropRect();
            Bitmap viewport = Bitmap.createBitmap(frame, visible.left, visible.top,
                    visible.width(), visible.height());
            if (viewport != frame) frame.recycle();
            frame = viewport;
            int rotation = photo.getImageInfo().getRotationDegrees();
            if (rotation != 0) {
                Matrix turn = new Matrix();
                turn.setRotate(rotation);
                Bitmap oriented = Bitmap.createBitmap(
                        frame, 0, 0, frame.getWidth(), frame.getHeight(), turn, true);
                if (oriented != frame) frame.recycle();
                frame = oriented;
            }
            // Clamps the crop inside the rotated frame and keeps it at least 1x1. With a 2448x3264
            // frame and area .12..88 across, left = 294 and width = 1860.
            int left = Math.max(0, Math.min(frame.getWidth() - 1,
                    Math.round(area.left * frame.getWidth())));
            int top = Math.max(0, Math.min(frame.getHeight() - 1,
                    Math.round(area.top * frame.getHeight())));
            int width = Math.max(1, Math.min(frame.getWidth() - left,
                    Math.round(area.width() * frame.getWidth())));
            int height = Math.max(1, Math.min(frame.getHeight() - top,
                    Math.round(area.height() * frame.getHeight())));
            Bitmap cropped = Bitmap.createBitmap(frame, left, top, width, height);
            if (cropped != frame) frame.recycle();
            return cropped;
        } catch (Throwable failure) {
            if (frame != null && !frame.isRecycled()) frame.recycle();
            throw failure;
        }
    }

    private void deliverCapturedFrame(CaptureRequest request, Bitmap frame, Bitmap aligned) {
        runOnUiThread(() -> {
            // A capture that ended while this was queued just frees both bitmaps, recycling the
            // aligned one only when it is a separate object.
            if (pendingCapture != request || captureFailed || !active) {
                if (aligned != frame) aligned.recycle();
                frame.recycle();
                return;
            }
            request.frame = frame;
            request.aligned = aligned;
            // Freezes the captured image over the live preview and hides the overlay before
            // reading starts.
            frozenFrame.setImageBitmap(frame);
            frozenFrame.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.INVISIBLE);
            status.setText("Frame captured");
            hint.setText("You can lower your phone.");
            readCapturedFrame();
        });
    }

    private void captureFrame(ImageProxy image, CaptureRequest request) {
        try {
            // Runs on `frames` from `analyze`, so the frame is copied before the image proxy is
            // closed.
            Bitmap frame = copyScanArea(image, request.area);
            Bitmap aligned = alignCard(frame, request.area, request.edges);
            runOnUiThread(() -> {
                if (pendingCapture != request || captureFailed || !active) {
                    if (aligned != frame) aligned.recycle();
                    frame.recycle();
                    return;
                }
                request.frame = frame;
                request.aligned = aligned;
                frozenFrame.setImageBitmap(frame);
                frozenFrame.setVisibility(View.VISIBLE);
                overlay.setVisibility(View.INVISIBLE);
                status.setText("Frame captured");
                hint.setText("You can lower your phone.");
                readCapturedFrame();
            });
        } catch (RuntimeException error) {
            runOnUiThread(() -> failCapture(request, "Could not capture a frame."));
        }
    }

    private void readCapturedFrame() {
        // Starts the reading chain only once per request and only when the recognizer is free.
        // releaseReader calls this again, so a frame captured while a live pass ran is still read.
        CaptureRequest request = pendingCapture;
        if (request == null || request.frame == null || request.readStarted
                || captureFailed || !active || !reading.compareAndSet(false, true))
            return;
        request.readStarted = true;
        // Reads the aligned copy first and allows a retry on the unaligned frame only when the two
        // differ.
        readCaptureBitmap(request, request.aligned,
                request.aligned != request.frame);
    }

    private void readCaptureBitmap(
            CaptureRequest request, Bitmap bitmap, boolean mayRetry) {
        try {
            recognizer
                    .process(InputImage.fromBitmap(bitmap, 0))
                    .addOnCompleteListener(
                            task -> {
                                // A stale result frees its bitmap, unless it is the kept frame,
                                // and releases the recognizer.
                                if (pendingCapture != request || captureFailed || !active) {
                                    if (bitmap != request.frame) bitmap.recycle();
                                    releaseReader();
                                    return;
                                }
                                // The corroborated title is computed only for automatic captures,
                                // since manual ones leave `liveText` empty; otherwise the prefix
                                // is empty.
                                String corroborated = task.isSuccessful() && scanner != null
                                        && !request.liveText.isEmpty()
                                        ? scanner.corroboratedTitle(request.liveText,
                                        task.getResult().getText(),
                                        CardVisuals.key(bitmap)) : "";
                                CardScan.Match match = task.isSuccessful() && scanner != null
                                        ? scanner.match(corroborated + "\n"
                                        + task.getResult().getText())
                                        : null;
                                // When the plain match is missing or not exact, the fraction-name
                                // matcher gets the same text plus the image key.
                                if ((match == null || !match.exact)
                                        && task.isSuccessful() && scanner != null)
                                    match = scanner.fractionNameMatch(corroborated
                                            + "\n" + task.getResult().getText(),
                                            CardVisuals.key(bitmap));
                                // Text is appended to `ocrText` after the matchers above have run,
                                // so those matchers saw only the earlier passes plus this pass's
                                // text.
                                if (!corroborated.isEmpty())
                                    request.ocrText +=
                                            "\n" + corroborated;
                                if (task.isSuccessful()) logCaptureOcr(
                                        mayRetry ? "aligned" : "full", bitmap,
                                        task.getResult().getText());
                                if (task.isSuccessful())
                                    request.ocrText +=
                                            "\n" + task.getResult().getText();
                                boolean exact = match != null && match.exact;
                                // An evidence-based suggestion is taken only when there was no
                                // match at all and no earlier suggestion.
                                if (match == null && task.isSuccessful() && scanner != null
                                        && request.suggestion == null)
                                    request.suggestion = scanner.evidenceMatch(
                                            request.ocrText, CardVisuals.key(bitmap));
                                if (bitmap != request.frame) bitmap.recycle();
                                // An exact match ends the chain. The last pass stores a suggestion
                                // and moves on to the collector reader, and an aligned miss
                                // retries on the unaligned frame. `reading` stays held for the
                                // passes that follow.
                                if (exact || !mayRetry) {
                                    if (exact) {
                                        showCapturedMatch(match);
                                        releaseReader();
                                    } else {
                                        if (request.suggestion == null)
                                            request.suggestion = match;
                                        readSpecialistCapture(request);
                                    }
                                } else readCaptureBitmap(
                                        request, request.frame, false);
                            });
        } catch (RuntimeException error) {
            if (bitmap != request.frame) bitmap.recycle();
            failCapture(request, "Could not read the captured frame.");
            releaseReader();
        }
    }

    // Diagnostic hook; does nothing in this build.
    private void logCaptureOcr(String pass, Bitmap image, String text) {
    }

    private void readSpecialistCapture(CaptureRequest request) {
        status.setText("Reading the collector code...");
        // The collector reader runs on `frames`; the recognizer stays claimed for the whole chain.
        frames.execute(() -> {
            CardScan.Match[] accepted = {null};
            Map<String, Integer> votes = new HashMap<>();
            try {
                if (pendingCapture != request || !active || request.cancelled) return;
                if (collectorReader == null)
                    collectorReader = new CollectorReader(this);
                // The callback returns true to stop reading: for a stale request, or when a
                // reading is accepted.
                collectorReader.read(request.frame, reading -> {
                    if (pendingCapture != request || !active || request.cancelled)
                        return true;
                    // Readings below 60 confidence are ignored.
                    if (reading.confidence < 60 || scanner == null) return false;
                    CardScan.Match found = scanner.collectorMatch(
                            request.ocrText, reading.text);
                    if (found == null || !found.exact)
                        found = scanner.nameNumberMatch(
                                request.ocrText, reading.text,
                                CardVisuals.key(request.frame));
                    if (found != null && found.exact) {
                        // Votes are counted per name, set and number; a card is accepted on one
                        // reading of at least 90 confidence or on its second vote. Readings of 75
                        // and then 80 for the same card accept it on the second.
                        String key = found.name + '|' + found.set + '|' + found.number;
                        int count = votes.getOrDefault(key, 0) + 1;
                        votes.put(key, count);
                        if (reading.confidence >= 90 || count >= 2) {
                            accepted[0] = found;
                            return true;
                        }
                    }
                    return false;
                });
            } catch (Exception | LinkageError error) {
                Log.w(
                        "BinderScanner", "Specialist collector read unavailable", error);
            } finally {
                // Back on the UI thread, an accepted card is shown; otherwise the next pass runs
                // and keeps holding the recognizer.
                runOnUiThread(() -> {
                    if (pendingCapture != request || captureFailed || !active)
                        releaseReader();
                    else if (accepted[0] != null) {
                        if (accepted[0].confirmPrinting)
                            confirmClassicPrinting(accepted[0]);
                        else showMatch(accepted[0]);
                        releaseReader();
                    } else readFocusedCapture(request);
                });
            }
        });
    }

    private void readFocusedCapture(CaptureRequest request) {
        Bitmap details;
        try {
            Bitmap frame = request.frame;
            // Upscales up to 2x with a 1600 px cap and stacks the top 23% and the part below 76%
            // with a 24 px white gap. A 700x1000 frame gives scale 2, bands of 460 and 480 px, and
            // a 1400x964 image.
            int width = Math.min(1_600, frame.getWidth() * 2);
            float scale = width / (float) frame.getWidth();
            int top = Math.max(1, Math.round(frame.getHeight() * .23f));
            int bottom = Math.round(frame.getHeight() * .76f);
            int firstHeight = Math.round(top * scale);
            int lastHeight = Math.round((frame.getHeight() - bottom) * scale);
            details = Bitmap.createBitmap(width, firstHeight + lastHeight + 24,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(details);
            canvas.drawColor(Color.WHITE);
            ColorMatrix grey = new ColorMatrix();
            grey.setSaturation(0f);
            // Stretches contrast by 1.3 with an offset of -20 (100 becomes 110, 200 becomes 240,
            // clamped at 255), then removes colour; postConcat applies the contrast first and the
            // greyscale after it.
            ColorMatrix contrast = new ColorMatrix(
                    new float[]{
                            1.3f, 0, 0, 0, -20,
                            0, 1.3f, 0, 0, -20,
                            0, 0, 1.3f, 0, -20,
                            0, 0, 0, 1, 0
                    });
            contrast.postConcat(grey);
            Paint ink = new Paint(Paint.FILTER_BITMAP_FLAG);
            ink.setColorFilter(new ColorMatrixColorFilter(contrast));
            canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), top),
                    new RectF(0, 0, width, firstHeight), ink);
            canvas.drawBitmap(frame,
                    new Rect(0, bottom, frame.getWidth(), frame.getHeight()),
                    new RectF(0, firstHeight + 24, width, details.getHeight()), ink);
            status.setText("Reading the name and small print…");
        } catch (RuntimeException error) {
            failCapture(request, "Could not read the small print.");
            releaseReader();
            return;
        }
        try {
            recognizer.process(InputImage.fromBitmap(details, 0))
                    .addOnCompleteListener(task -> {
                        try {
                            if (pendingCapture != request || captureFailed || !active)
                                return;
                            if (task.isSuccessful()) logCaptureOcr("small-print",
                                    details, task.getResult().getText());
                            CardScan.Match match = task.isSuccessful() && scanner != null
                                    ? scanner.match(request.ocrText + '\n'
                                    + task.getResult().getText()) : null;
                            if (task.isSuccessful())
                                request.ocrText +=
                                        "\n" + task.getResult().getText();
                            if (match != null && match.exact) showCapturedMatch(match);
                            else {
                                if (request.suggestion == null) request.suggestion = match;
                                readCollectorCloseup(request);
                            }
                        } finally {
                            details.recycle();
                            // The recognizer is released only when the chain ends here; when it
                            // goes on to the collector closeup the claim is kept.
                            if (captureFailed || matched || pendingCapture != request
                                    || !active) releaseReader();
                        }
                    });
        } catch (RuntimeException error) {
            details.recycle();
            failCapture(request, "Could not read the small print.");
            releaseReader();
        }
    }

    private void readCollectorCloseup(CaptureRequest request) {
        readCollectorCloseup(request, false);
    }

    private void readCollectorCloseup(CaptureRequest request, boolean inverted) {
        Bitmap detail;
        try {
            Bitmap source = request.frame;
            // Takes the left 70% of the bottom 30% of the frame, or the bottom 20% on the inverted
            // pass, and upscales up to 2x with a 2400 px cap. A 700x1000 frame gives a 490x300
            // region drawn at 980x600.
            int right = Math.max(1, Math.round(source.getWidth() * .7f));
            int top = Math.round(source.getHeight() * (inverted ? .8f : .7f));
            int width = Math.min(2_400, right * 2);
            int height = Math.max(1, Math.round(
                    (source.getHeight() - top) * width / (float) right));
            detail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint ink = new Paint(Paint.FILTER_BITMAP_FLAG);
            // The inverted pass writes 255 minus the luminance-weighted grey (.299 R, .587 G, .114
            // B) into every channel, turning light text on dark into dark text on light.
            if (inverted) ink.setColorFilter(new ColorMatrixColorFilter(
                    new float[]{
                            -.299f, -.587f, -.114f, 0, 255,
                            -.299f, -.587f, -.114f, 0, 255,
                            -.299f, -.587f, -.114f, 0, 255,
                            0, 0, 0, 1, 0
                    }));
            new Canvas(detail).drawBitmap(source,
                    new Rect(0, top, right, source.getHeight()),
                    new RectF(0, 0, width, height), ink);
            status.setText("Checking the collector number...");
        } catch (RuntimeException | OutOfMemoryError error) {
            finishCaptureSuggestion(request);
            releaseReader();
            return;
        }
        try {
            recognizer.process(InputImage.fromBitmap(detail, 0)).addOnCompleteListener(task -> {
                try {
                    if (pendingCapture != request || captureFailed || !active) return;
                    if (task.isSuccessful()) logCaptureOcr(
                            inverted ? "collector-inverted" : "collector-closeup",
                            detail, task.getResult().getText());
                    CardScan.Match match =
                            task.isSuccessful() && scanner != null
                                    ? scanner.collectorMatch(
                                    request.ocrText, task.getResult().getText()) : null;
                    if ((match == null || !match.exact)
                            && task.isSuccessful() && scanner != null)
                        match = scanner.nameNumberMatch(request.ocrText,
                                task.getResult().getText(), CardVisuals.key(request.frame));
                    // A first-pass miss keeps its text and tries the inverted crop. The inverted
                    // pass runs an evidence match over all the text, which replaces the suggestion
                    // when found, and then ends the chain.
                    if (match != null && match.exact) showCapturedMatch(match);
                    else if (!inverted) {
                        if (task.isSuccessful())
                            request.ocrText +=
                                    "\n" + task.getResult().getText();
                        readCollectorCloseup(request, true);
                    } else {
                        if (scanner != null) {
                            String combined = request.ocrText
                                    + (task.isSuccessful()
                                    ? '\n' + task.getResult().getText() : "");
                            CardScan.Match evidence = scanner.evidenceMatch(
                                    combined, CardVisuals.key(request.frame));
                            if (evidence != null) request.suggestion = evidence;
                        }
                        finishCaptureSuggestion(request);
                    }
                } finally {
                    detail.recycle();
                    // The recognizer is released after the inverted pass or when the chain has
                    // ended for another reason.
                    if (inverted || matched || captureFailed || pendingCapture != request
                            || !active) releaseReader();
                }
            });
        } catch (RuntimeException error) {
            detail.recycle();
            finishCaptureSuggestion(request);
            releaseReader();
        }
    }

    private void finishCaptureSuggestion(CaptureRequest request) {
        // With no suggestion the capture fails; otherwise the user is asked to confirm it.
        if (request.suggestion == null) {
            failCapture(request, "Could not confirm the name and collector number.");
        } else confirmCapturedCard(request.suggestion);
    }

    private void showCapturedMatch(CardScan.Match match) {
        // Matches that need a printing check go through the confirmation dialog; others open
        // directly.
        if (match.confirmPrinting) confirmClassicPrinting(match);
        else showMatch(match);
    }

    private void confirmCapturedCard(CardScan.Match suggestion) {
        // Marks the capture as failed, so the button offers Retake and the frozen frame stays
        // while the user decides.
        captureFailed = true;
        status.setText("Check the suggested card");
        updateCaptureButton();
        new AlertDialog.Builder(this)
                .setTitle(suggestion.name)
                .setMessage(suggestion.confirmPrinting
                        ? "Does the card have the 30th anniversary Pikachu mark?"
                        : suggestion.set + " · " + suggestion.number)
                .setPositiveButton(
                        "Open card",
                        (dialog, which) -> showMatch(suggestion))
                .setNegativeButton(
                        "Retake",
                        (dialog, which) -> restoreLivePreview())
                .setOnCancelListener(dialog -> restoreLivePreview())
                .show();
    }

    private void failCapture(CaptureRequest request, String message) {
        // Acts once per current request and never after a match; later calls for the same request
        // return early.
        if (pendingCapture != request || captureFailed || matched || !active) return;
        captureFailed = true;
        discardBurst(request);
        // Automatic captures return to live scanning after 700 ms; manual ones wait for Retake.
        if (request.automatic) {
            status.setText("Still looking for a clear card number...");
            overlay.postDelayed(() -> {
                if (pendingCapture == request && active && !matched)
                    restoreLivePreview();
            }, 700L);
        } else status.setText(message);
        hint.setText("Retake when the name and number are in focus.");
        updateCaptureButton();
    }

    private void restoreLivePreview() {
        // Any burst still running is cancelled and its best frame recycled before the request is
        // forgotten.
        if (pendingCapture != null) discardBurst(pendingCapture);
        pendingCapture = null;
        captureFailed = false;
        frozenFrame.setImageDrawable(null);
        frozenFrame.setVisibility(View.GONE);
        overlay.setVisibility(View.VISIBLE);
        // A new target object with the same values makes in-flight live results and the cached
        // outline stale, and makes track clear its outline history.
        target = new ScanTarget(target.guide, target.tap);
        matches = 0;
        matchingCard = null;
        updateInstructions();
        updateCaptureButton();
    }

    /**
     * Mirrors the preview stream state; written and read on the UI thread.
     */
    private boolean previewStreaming;

    private void updateCaptureButton() {
        captureButton.setText(captureFailed ? "Retake" : "Capture now");
        // Enabled for Retake after a failure, or for a new capture when armed, streaming and idle;
        // disabled once matched.
        captureButton.setEnabled(!matched && (captureFailed
                || (armed && previewStreaming && pendingCapture == null)));
        modeSwitch.setEnabled(pendingCapture == null && !matched);
    }

    /**
     * Frees the recognizer and then lets a captured frame that was waiting start its read.
     */
    private void releaseReader() { reading.set(false);
        readCapturedFrame(); }

    private void recognize(
            ImageProxy image, RectF area, ScanTarget selected,
            CardOutlineDetector.Outline edges) {
        Bitmap crop;
        try {
            // Copies the area before the analyzer closes the image, then aligns; the raw copy is
            // freed when alignment made a new bitmap.
            Bitmap raw = copyScanArea(image, area);
            crop = alignCard(raw, area, edges);
            if (crop != raw) raw.recycle();
        } catch (RuntimeException error) {
            runOnUiThread(this::releaseReader);
            return;
        }
        try {
            recognizer
                    .process(InputImage.fromBitmap(crop, 0))
                    .addOnCompleteListener(task -> {
                        try {
                            // Runs on the main thread after the pass; the result is dropped if the
                            // screen moved on, including when the target object was replaced.
                            if (!active
                                    || !armed
                                    || matched
                                    || pendingCapture != null
                                    || isFinishing()
                                    || isDestroyed()
                                    || selected != target) return;
                            // `scanner` is non-null here because analyze only reads once it is
                            // set, and it is assigned only by the catalogue loader.
                            CardScan.Match match =
                                    task.isSuccessful()
                                            ? scanner.match(task.getResult().getText())
                                            : null;
                            // The visual matcher is tried only for outline crops, where the crop
                            // shows the whole card.
                            if (match == null && edges != null && task.isSuccessful())
                                match = scanner.visualMatch(
                                        task.getResult().getText(), CardVisuals.key(crop));
                            // Learns which crop works for a centred box: a hit from the outline or
                            // a miss from the guide makes it prefer the outline, and the opposite
                            // cases make it prefer the guide.
                            if (selected.tap == null)
                                preferGuide = match != null ? edges == null : edges != null;
                            long now = SystemClock.elapsedRealtime();
                            if (match == null) {
                                if (now - lastMatch > MATCH_WINDOW_MS) matches = 0;
                                // A miss whose text still holds a known title starts an automatic
                                // capture, at most once every 4 s.
                                if (task.isSuccessful()
                                        && scanner.hasTitle(task.getResult().getText())
                                        && now - lastAutomaticCapture > 4_000L) {
                                    lastAutomaticCapture = now;
                                    requestCapture(true, task.getResult().getText());
                                }
                                return;
                            }
                            // Same card within the window extends the streak; otherwise it
                            // restarts at 1. An exact read at 0 ms followed by the same card at
                            // 400 ms reaches 2 and is accepted; a non-exact card needs a third.
                            matches =
                                    match.sameCard(matchingCard)
                                                    && now - lastMatch <= MATCH_WINDOW_MS
                                            ? matches + 1
                                            : 1;
                            matchingCard = match;
                            lastMatch = now;
                            int required = REQUIRED_MATCHES + (match.exact ? 0 : 1);
                            if (matches >= required) {
                                if (match.confirmPrinting) confirmClassicPrinting(match);
                                else showMatch(match);
                            }
                        } finally {
                            // The crop and the recognizer are released on every outcome.
                            crop.recycle();
                            releaseReader();
                        }
                    });
        } catch (RuntimeException error) {
            crop.recycle();
            runOnUiThread(this::releaseReader);
        }
    }

    private void confirmClassicPrinting(CardScan.Match match) {
        // Setting `matched` pauses scanning while the printing dialog is open.
        matched = true;
        status.setText("Check the 30th anniversary mark");
        updateCaptureButton();
        new AlertDialog.Builder(this)
                .setTitle(match.name)
                .setMessage("Does the card have the 30th anniversary Pikachu mark?")
                .setPositiveButton(
                        "Open 30th printing",
                        (dialog, which) -> showMatch(match))
                .setNegativeButton(
                        "Keep scanning",
                        (dialog, which) -> {
                            // Declining or cancelling clears the match and returns to live
                            // scanning, leaving any capture first.
                            matched = false;
                            if (pendingCapture != null) restoreLivePreview();
                            else resetTarget();
                        })
                .setOnCancelListener(
                        dialog -> {
                            matched = false;
                            if (pendingCapture != null) restoreLivePreview();
                            else resetTarget();
                        })
                .show();
    }

    private void showMatch(CardScan.Match match) {
        // The match is stored for completeScan, which runs after MATCH_CONFIRMATION_MS if the
        // screen is still active and matched.
        matchingCard = match;
        matched = true;
        status.setText(match.name + " · " + match.set);
        updateCaptureButton();
        overlay.invalidate();
        overlay.postDelayed(this::completeScan, MATCH_CONFIRMATION_MS);
    }

    private Bitmap copyScanArea(ImageProxy image, RectF area) {
        Rect visible = image.getCropRect();
        // Maps the normalized area into the crop rectangle. With a 1200x1600 crop rectangle and
        // area .12..88 across, columns 144 to 1056 are copied, 912 pixels wide.
        int left = visible.left + Math.round(area.left * visible.width());
        int top = visible.top + Math.round(area.top * visible.height());
        int right = visible.left + Math.round(area.right * visible.width());
        int bottom = visible.top + Math.round(area.bottom * visible.height());
        int width = right - left;
        int height = bottom - top;
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        // A duplicate buffer is used so changing its position and limit leaves the image plane's
        // own buffer untouched.
        ByteBuffer input = plane.getBuffer().duplicate();
        int stride = plane.getRowStride();
        int rowBytes = plane.getPixelStride() * width;
        // Each row starts `stride` bytes after the previous one; setting limit and position before
        // `put` copies exactly `rowBytes` from that row into the packed buffer.
        int first = input.position() + top * stride + plane.getPixelStride() * left;
        int required = rowBytes * height;
        // Grows to the larger of the needed size and 125% of the old capacity; a 4 MB buffer asked
        // for 4.2 MB becomes 5 MB.
        if (cropPixels == null || cropPixels.capacity() < required)
            cropPixels =
                    ByteBuffer.allocateDirect(
                            Math.max(
                                    required,
                                    (cropPixels == null ? 0 : cropPixels.capacity()) * 5 / 4));
        cropPixels.clear();
        for (int row = 0; row < height; row++) {
            int start = first + row * stride;
            input.limit(start + rowBytes);
            input.position(start);
            cropPixels.put(input);
        }
        cropPixels.flip();
        Bitmap crop = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        crop.copyPixelsFromBuffer(cropPixels);
        return crop;
    }

    private Bitmap alignCard(
            Bitmap raw, RectF area, CardOutlineDetector.Outline edges) {
        return alignCard(raw, area, edges, 1_060);
    }

    private Bitmap alignCard(
            Bitmap raw, RectF area, CardOutlineDetector.Outline edges, int outputHeight) {
        // Without an outline the same bitmap is returned, and callers compare by identity to
        // decide what to recycle.
        if (edges == null) return raw;
        float[] source = edges.points.clone();
        for (int index = 0; index < source.length; index += 2) {
            // Converts the outline corners from view-normalized coordinates into pixels of the
            // cropped bitmap.
            source[index] = (source[index] - area.left) * raw.getWidth() / area.width();
            source[index + 1] = (source[index + 1] - area.top) * raw.getHeight() / area.height();
        }
        // Output height lies between 420 and the cap, with width at a 63:88 ratio; a 912 px tall
        // crop gives 912x653 with the default 1060 cap.
        int height = Math.min(outputHeight, Math.max(420, raw.getHeight()));
        int width = Math.round(height * 63f / 88f);
        float[] destination = {0, 0, width, 0, width, height, 0, height};
        Matrix transform = new Matrix();
        // When the corners cannot form a valid transform, the unaligned bitmap is returned.
        if (!transform.setPolyToPoly(source, 0, destination, 0, 4)) return raw;
        Bitmap card = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(card)
                .drawBitmap(raw, transform, new Paint(Paint.FILTER_BITMAP_FLAG));
        return card;
    }

    private void completeScan() {
        // Does nothing if the user left or the match was withdrawn during the delay.
        if (!active || !matched || isFinishing() || isDestroyed()) return;
        setResult(
                RESULT_OK,
                new Intent()
                        .putExtra(EXTRA_CARD_SHOW, cardShowMode)
                        .putExtra(EXTRA_PRINTINGS, matchingCard.ids));
        finish();
    }

    private void moveTarget(float x, float y) {
        if (matched || pendingCapture != null || overlay.getWidth() == 0
                || overlay.getHeight() == 0) return;
        // Converts the tap to normalized coordinates and centres a half-width box on it, arming
        // the scan and restarting the streak.
        PointF tap = new PointF(
                x / overlay.getWidth(),
                y / overlay.getHeight());
        target = new ScanTarget(targetAt(tap.x, tap.y, .5f), tap);
        matches = 0;
        armed = true;
        updateCaptureButton();
        overlay.invalidate();
        status.setText("Reading the selected area…");
        // Also focuses and meters on the tapped point when the camera supports it.
        FocusMeteringAction focus =
                new FocusMeteringAction.Builder(preview.getMeteringPointFactory().createPoint(x, y))
                        .build();
        if (camera != null
                && camera.getCameraInfo().isFocusMeteringSupported(focus))
            camera.getCameraControl().startFocusAndMetering(focus);
    }

    private void resetTarget() {
        armed = !cardShowMode;
        matched = false;
        matches = 0;
        preferGuide = false;
        // Recentres the box only once the overlay has a size; before layout the current target is
        // kept.
        if (overlay.getWidth() > 0 && overlay.getHeight() > 0)
            target = new ScanTarget(targetAt(.5f, .5f, .76f), null);
        overlay.invalidate();
        updateInstructions();
        updateCaptureButton();
    }

    private void updateInstructions() {
        status.setText(
                cardShowMode && !armed ? "Tap the card you want" : "Centre one English card");
        hint.setText(
                cardShowMode && !armed
                        ? "Choose a card before capturing."
                        : "Fit the whole card in the scan area.");
    }

    private RectF targetAt(float x, float y, float width) {
        // Box height follows the view aspect times 1.4, capped at .9, and the box is clamped
        // inside the view. On a 1080x1440 view a .76 wide centred box is .798 tall and spans
        // .12..88 by .101..899.
        float height = Math.min(.9f, width * overlay.getWidth() / overlay.getHeight() * 1.4f);
        float left = Math.max(0, Math.min(1 - width, x - width / 2f));
        float top = Math.max(0, Math.min(1 - height, y - height / 2f));
        return new RectF(left, top, left + width, top + height);
    }

    private void unavailable(String message) {
        status.setText(message);
        hint.setText("Go back to look up the card manually.");
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return label;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private CardOutlineDetector.Outline previousOutline;
    private long lastOutlineFrame;
    private long lastOutlineSeen;
    private ScanTarget edgeTarget;

    private final class TargetOverlay extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final Path cardPath = new Path();

        TargetOverlay() {
            super(LiveScanActivity.this);
            setContentDescription("Camera viewfinder. Tap to move the scan box.");
            setClickable(true);
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Rebuilds the box for the new size, keeping a tap position, unless a capture is using
            // the current area.
            if (width > 0 && height > 0 && pendingCapture == null) {
                ScanTarget selected = target;
                PointF tap =
                        selected.tap;
                RectF centered =
                        tap == null
                                ? targetAt(.5f, .5f, .76f)
                                : targetAt(tap.x, tap.y, .5f);
                target = new ScanTarget(centered, tap);
                matches = 0;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Moves the box on finger lift and reports a click for accessibility.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                moveTarget(event.getX(), event.getY());
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn while disarmed, so card show mode shows a bare preview until a tap.
            if (!armed) return;
            ScanTarget selected = target;
            TrackedCard tracked = outline;
            // A tracked outline for the current target replaces the guide box.
            if (tracked != null && tracked.target == selected) {
                drawCardOutline(canvas, tracked.edges.points);
                return;
            }
            RectF area =
                    selected.guide;
            box.set(
                    area.left * getWidth(),
                    area.top * getHeight(),
                    area.right * getWidth(),
                    area.bottom * getHeight());
            // Dims the four bands around the box, then outlines it with a thicker lime stroke once
            // matched.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x70062632);
            canvas.drawRect(0, 0, getWidth(), box.top, paint);
            canvas.drawRect(0, box.bottom, getWidth(), getHeight(), paint);
            canvas.drawRect(0, box.top, box.left, box.bottom, paint);
            canvas.drawRect(box.right, box.top, getWidth(), box.bottom, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(matched ? 4 : 2));
            paint.setColor(matched ? LIME : Color.WHITE);
            canvas.drawRoundRect(box, dp(12), dp(12), paint);
        }

        /**
         * Draws a wide dark stroke under a narrower lime one so the outline stays visible on light
         * and dark cards.
         */
        private void drawCardOutline(Canvas canvas, float[] points) {
            cardPath.rewind();
            cardPath.moveTo(points[0] * getWidth(), points[1] * getHeight());
            for (int index = 2; index < points.length; index += 2)
                cardPath.lineTo(points[index] * getWidth(), points[index + 1] * getHeight());
            cardPath.close();

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xbb062632);
            paint.setStrokeWidth(dp(6));
            canvas.drawPath(cardPath, paint);
            paint.setColor(LIME);
            paint.setStrokeWidth(dp(matched ? 4 : 3));
            canvas.drawPath(cardPath, paint);
        }
    }
}
