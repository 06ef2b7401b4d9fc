/*
 * Supplies the workspace's paper background colour and two view helpers: a plain backdrop frame
 * and a header row that pairs a title with a mascot image. darkBars paints both system bars in the
 * same colour with dark icons, so the bars blend into that background.
 */
package ie.elrodor.app;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Shared colours, system bar styling and header layout for the binder workspace. */
final class BinderTheme {
    /**
     * Opaque ARGB colours; the editor activity also uses PAPER for its WebView and container
     * backgrounds.
     */
    static final int PAPER = 0xfff7f9fe;
    static final int MUTED = 0xff57677c;

    private BinderTheme() {}

    static FrameLayout backdrop(Context context) {
        FrameLayout backdrop = new FrameLayout(context);
        backdrop.setBackgroundColor(PAPER);
        return backdrop;
    }

    /**
     * Colours both bars with PAPER. Light appearance makes the bar icons draw dark so they show
     * on the light colour.
     */
    static void darkBars(Activity activity, View anchor) {
        activity.getWindow().setStatusBarColor(PAPER);
        activity.getWindow().setNavigationBarColor(PAPER);
        WindowInsetsControllerCompat chrome = WindowCompat.getInsetsController(activity.getWindow(), anchor);
        chrome.setAppearanceLightStatusBars(true);
        chrome.setAppearanceLightNavigationBars(true);
    }

    static LinearLayout heading(Context context, TextView title, int mascot) {
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title.setTextColor(MainActivity.INK);
        // A width of 0 with weight 1 lets the title fill whatever width the image leaves.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView art = new ImageView(context);
        art.setImageResource(mascot);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Accessibility services skip the image, so only the title is announced.
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The image is a 72 dp square converted to pixels, for example 198 px at density 2.75.
        int size = Math.round(72 * context.getResources().getDisplayMetrics().density);
        header.addView(art, new LinearLayout.LayoutParams(size, size));
        return header;
    }
}
