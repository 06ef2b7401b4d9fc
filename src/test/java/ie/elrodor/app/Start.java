package ie.elrodor.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import ie.elrodor.stub.HtmlUnitWebView;
import ie.elrodor.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): runs the app under Robolectric, its host. Starts the stub server,
 * opens the activity named by -Dactivity (MainActivity by default) with the extras in -Dextras
 * ("key=text,key=i:12,key=b:true"), lets the main looper run for -Dseconds (default 4) and writes
 * what the screen shows to -Dscreen (default target/screen.png). With -Dcamera.image=FILE the camera
 * is allowed and plays that picture. -Dclick=TEXT|TEXT taps in turn, two seconds apart, the first
 * button or shown, enabled view with each text (in the workspace's page, else the showing dialog,
 * else the activity) once it is there; "back" presses back. Surefire skips it in the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        // A camera picture named by -Dcamera.image stands for a device whose camera is allowed.
        if (System.getProperty("camera.image") != null) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "ie.elrodor.app." + System.getProperty("activity", "MainActivity"));
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.isEmpty()) continue;
            String key = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(extra.indexOf('=') + 1);
            if (value.startsWith("i:")) intent.putExtra(key, Integer.parseInt(value.substring(2)));
            else if (value.startsWith("b:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(2)));
            else intent.putExtra(key, value);
        }
        // Activities that one starts are opened in turn, as the system would; a finished one hands
        // its result back to the one below it.
        ArrayDeque<Activity> stack = new ArrayDeque<>();
        stack.push(open(intent));
        ArrayDeque<String> clicks = new ArrayDeque<>();
        for (String text : System.getProperty("click", "").split("\\|")) if (!text.isEmpty()) clicks.add(text);
        long nextClick = 0;
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "4"));
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves at a quarter of real time, so text recognition by
            // tesseract keeps pace with the scanner's timers as a phone's recognizer would.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12));
            Thread.sleep(50);
            if (!clicks.isEmpty() && System.currentTimeMillis() > nextClick && tap(stack.peek(), clicks.peek())) {
                clicks.remove();
                nextClick = System.currentTimeMillis() + 2000;
            }
            ShadowActivity top = Shadows.shadowOf(stack.peek());
            ShadowActivity.IntentForResult request = top.getNextStartedActivityForResult();
            Intent next = top.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Activity opened = open(next);
                requests.put(opened, request == null ? null : request.requestCode);
                stack.push(opened);
            } else if (stack.peek().isFinishing() && stack.size() > 1) {
                Activity done = stack.pop();
                Integer code = requests.get(done);
                if (code != null) {
                    Shadows.shadowOf(stack.peek()).receiveResult(done.getIntent(),
                            Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
                }
            }
        }
        Activity activity = stack.peek();
        Class<?> type = activity.getClass();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        // A dialog showing over the activity is drawn on top, centred, as its window would be.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File(System.getProperty("screen", "target/screen.png"));
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen of " + type.getSimpleName() + " written to " + file);
    }

    private static boolean tap(Activity activity, String text) throws IOException {
        if (text.equals("back")) {
            activity.onBackPressed();
            return true;
        }
        HtmlPage page = activity instanceof BinderEditorActivity
            ? HtmlUnitWebView.in(activity).page() : null;
        HtmlElement button = page == null ? null : page.getFirstByXPath("//button[normalize-space(.)='" + text + "']");
        if (button != null) {
            button.click();
            return true;
        }
        Dialog showing = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        (showing != null && showing.isShowing() ? showing.getWindow() : activity.getWindow()).getDecorView()
            .findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // A label's tap goes to the row that holds it, as a finger's would.
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            if (view.isShown() && view.isEnabled()) {
                view.performClick();
                return true;
            }
        }
        return false;
    }

    private final Map<Activity, Integer> requests = new HashMap<>();

    private static Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
