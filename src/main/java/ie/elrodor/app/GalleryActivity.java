/*
 * Shows one card image full screen, with pinch, double-tap and one-finger drag zooming. The intent
 * built by intent() carries the printing id, name and remote-art flag that onCreate reads back.
 * Local art is loaded at once; remote art is fetched while a status text is shown. Either way the
 * image goes under the Close button. ZoomImage keeps a fit scale, a zoom multiplier and a top-left
 * offset, and every gesture ends in positionImage, which clamps the offset and recomputes the
 * drawing rectangle.
 */
package ie.elrodor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class GalleryActivity extends Activity {
    /**
     * The extra keys here must match the ones read in onCreate.
     */
    static Intent intent(Context context, CardResult card) {
        return new Intent(context, GalleryActivity.class)
                .putExtra("printingId", card.id)
                .putExtra("name", card.name)
                .putExtra("remoteArt", card.remoteArt);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent intent = getIntent();
        String id = intent.getStringExtra("printingId");
        String name = intent.getStringExtra("name");
        boolean remote = intent.getBooleanExtra("remoteArt", false);
        // Remote cards skip the local load entirely, and a local load runs on the main thread
        // before the layout is built.
        Bitmap artwork = remote ? null : CardArtwork.load(this, id, 1);
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(0xFF101B30);
        container.setAccessibilityPaneTitle("Gallery view");
        TextView loading = new TextView(this);
        // The text is shown until an image arrives, and for local art it stays as the message when
        // loading failed.
        loading.setText(remote ? "Loading card image…" : "Card image unavailable");
        loading.setTextColor(Color.WHITE);
        loading.setGravity(Gravity.CENTER);
        // -1 is MATCH_PARENT for both dimensions.
        container.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        if (remote) {
            CardArtwork.fetch(this, id, 1, () -> true, image -> {
                // The fetch can finish after the activity is closing, so views are left untouched
                // then.
                if (isDestroyed() || isFinishing()) return;
                if (image == null) loading.setText("Card image unavailable");
                else {
                    container.removeView(loading);
                    addArtwork(container, image, name);
                }
            });
        } else if (artwork != null) {
            container.removeView(loading);
            addArtwork(container, artwork, name);
        }
        Button close = new Button(this);
        close.setAllCaps(false);
        close.setText("Close");
        close.setContentDescription("Close gallery");
        close.setTextColor(MainActivity.CREAM);
        close.setBackgroundTintList(ColorStateList.valueOf(MainActivity.DARK));
        close.setOnClickListener(view -> finish());
        FrameLayout.LayoutParams closeLayout = new FrameLayout.LayoutParams(
                -2, dp(48), Gravity.TOP | Gravity.END);
        closeLayout.setMargins(dp(8), dp(8), dp(8), 0);
        container.addView(close, closeLayout);
        setContentView(container);
        enterFullscreen(container);
    }

    private void addArtwork(FrameLayout container, Bitmap artwork, String name) {
        ZoomImage image = new ZoomImage(this, artwork);
        image.setContentDescription(name + " card image. Pinch or double-tap to zoom.");
        // Index 0 puts the image beneath every existing child, so the Close button stays on top
        // even when remote art arrives after it was added.
        container.addView(image, 0, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * On API 30 and later the content draws behind the system bars, which are hidden and come back
     * briefly on a swipe. Only the display cutout is padded, so the image avoids notches but not
     * bar space. Older versions use the legacy immersive-sticky flags instead.
     */
    private void enterFullscreen(View container) {
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            container.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
                view.setPadding(cutout.left, cutout.top, cutout.right, cutout.bottom);
                // Returns the insets unconsumed, so the padding is the only change.
                return insets;
            });
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            @SuppressWarnings("deprecation") int flags =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            container.setSystemUiVisibility(flags);
        }
    }

    private int dp(int value) {
        // Rounds to whole pixels; at density 2.75, 48dp gives 132 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The bitmap is drawn into bounds, whose size is the bitmap size times fitScale times zoom.
     * zoom stays between 1 and MAX_ZOOM. left and top are the image's top-left corner in view
     * pixels, kept within limits by positionImage.
     */
    private static final class ZoomImage extends View {
        private static final float MAX_ZOOM = 5f;
        private final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF bounds = new RectF();
        private final ScaleGestureDetector pinch;
        private final GestureDetector gestures;
        private float fitScale;
        private float zoom = 1f;
        private float left;
        private float top;

        ZoomImage(Context context, Bitmap artwork) {
            super(context);
            bitmap = artwork;
            setFocusable(true);
            setClickable(true);
            pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    zoomTo(zoom * detector.getScaleFactor(),
                            detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
            // Quick scale (double-tap then drag) is off, so a double tap reaches only
            // onDoubleTap's toggle.
            pinch.setQuickScaleEnabled(false);
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDown(MotionEvent event) { return true; }
                @Override public boolean onScroll(
                        MotionEvent start, MotionEvent current, float dx, float dy
                ) {
                    // One-finger panning keeps two-finger pinching unambiguous.
                    if (!pinch.isInProgress() && current.getPointerCount() == 1) {
                        // GestureDetector reports distance as previous minus current position, so
                        // subtracting moves the image with the finger.
                        left -= dx;
                        top -= dy;
                        positionImage();
                    }
                    return true;
                }
                @Override public boolean onDoubleTap(MotionEvent event) {
                    // Any zoom above fit returns to fit, and at fit a double tap zooms to 2.5
                    // around the tapped point.
                    zoomTo(zoom > 1f ? 1f : 2.5f, event.getX(), event.getY());
                    return true;
                }
            });
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // The scale at which the whole bitmap fits. For a 1080×1920 view and a 672×936 bitmap,
            // the ratios are about 1.607 and 2.051, so fitScale is about 1.607 and the width fills
            // the view.
            fitScale = Math.min(width / (float) bitmap.getWidth(),
                    height / (float) bitmap.getHeight());
            // Any resize, such as a rotation, returns to the fitted view.
            zoom = 1f;
            positionImage();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Both detectors see every event, and the event is always consumed.
            pinch.onTouchEvent(event);
            gestures.onTouchEvent(event);
            return true;
        }

        /**
         * A click from accessibility or a keyboard toggles zoom around the view centre, like a
         * double tap.
         */
        @Override public boolean performClick() {
            super.performClick();
            zoomTo(zoom > 1f ? 1f : 2.5f, getWidth() / 2f, getHeight() / 2f);
            return true;
        }

        /**
         * The requested zoom is clamped to 1..5, and the offset is rescaled so the image point
         * under the focus stays under it. For example, zooming from 1 to 2.5 at focusX 500 with
         * left 0 gives left = 500 − 500 × 2.5 = −750, which positionImage may then clamp.
         */
        private void zoomTo(float requested, float focusX, float focusY) {
            float next = Math.max(1f, Math.min(MAX_ZOOM, requested));
            float ratio = next / zoom;
            left = focusX - (focusX - left) * ratio;
            top = focusY - (focusY - top) * ratio;
            zoom = next;
            positionImage();
        }

        private void positionImage() {
            float scale = fitScale * zoom;
            // A pan or zoom can leave the offset anywhere, so both axes are re-bounded before the
            // rectangle is rebuilt.
            left = boundedOffset(left, getWidth(), bitmap.getWidth() * scale);
            top = boundedOffset(top, getHeight(), bitmap.getHeight() * scale);
            bounds.set(left, top, left + bitmap.getWidth() * scale,
                    top + bitmap.getHeight() * scale);
            invalidate();
        }

        /**
         * An image no larger than the viewport is centred; a larger one is clamped so no gap shows
         * at either edge. With viewport 1080 and image 2700 the offset must lie in −1620..0, so
         * −750 is kept. A 900-pixel image always gets offset 90.
         */
        private static float boundedOffset(float offset, int viewport, float image) {
            return image <= viewport
                    ? (viewport - image) / 2f
                    : Math.max(viewport - image, Math.min(0f, offset));
        }
    }
}
