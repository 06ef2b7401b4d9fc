/*
 * Drives the live card scanner end to end under Robolectric with native graphics. Each test draws
 * a card picture, writes it as a PNG and names it in the camera.image property, grants the camera
 * and opens LiveScanActivity from MainActivity's scanner button, then runs the main looper until
 * the scanner finishes or shows a dialog. The scanner's result is handed back to MainActivity
 * through the home activity's shadow, and the home screen is checked for the opened card. waitFor,
 * idle, find and shows are shared by all three tests; unplug clears the property after each one.
 */
package ie.elrodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 12: a card picture is played through the camera stand-in (setting camera.image) and read by
 * tesseract until the scanned card opens in MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class ScanJobTest {
    /**
     * Holds the camera PNG that play writes; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after every test, so a picture named by one test is never played to a later test in the
     * same JVM.
     */
    @After public void unplug() {
        System.clearProperty("camera.image");
    }

    /**
     * Uses the card's own artwork, so live frames alone should identify it; the torch is switched
     * on first to show that its label changes while scanning goes on.
     */
    @Test public void liveFramesOpenTheCardInMainActivity() throws Exception {
        // lookup takes the first catalogue hit; an empty result throws IndexOutOfBoundsException
        // and fails the test.
        CardResult card = lookup("012/165");
        Bitmap art = CardArtwork.load(RuntimeEnvironment.getApplication(), card.id, 1);
        // 600×840 matches the 600×840 place rectangle in play, so the art is drawn there at scale
        // 1 and not stretched.
        Bitmap face = Bitmap.createScaledBitmap(art, 600, 840, true);
        play(face);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<LiveScanActivity> scanner = openScanner(home);
        find(scanner.get(), "Torch").performClick();
        idle();
        // Checked after idle() alone, so the label must change on the main looper without waiting
        // for recognition.
        assertTrue(shows(scanner.get(), "Torch on"));
        // The scanner finishes itself once it has a card; waitFor keeps frames and timers moving
        // until then, or fails after two minutes.
        waitFor(() -> scanner.get().isFinishing());
        returnResult(home, scanner);
        // MainActivity answers the returned card with an AlertDialog; its first list item is
        // clicked to finish, and only then do the home checks run.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog finishes = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(finishes).clickOnItem(0);
        idle();
        assertTrue(shows(home, "Scan again"));
        assertTrue(shows(home, card.name));
    }

    /**
     * Capture now on a card whose collector number is too small for the live read: the still's
     * collector passes read it and the card opens.
     */
    @Test public void captureNowReadsTheSmallPrint() throws Exception {
        CardResult card = lookup("101/165");
        // A plain card face: the name at 56 pixels near the top and the collector number at 10
        // pixels near the bottom of its 840 rows.
        Bitmap face = Bitmap.createBitmap(600, 840, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(face);
        canvas.drawColor(0xfff3d36b);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        ink.setTextSize(56);
        canvas.drawText(card.name, 40, 90, ink);
        ink.setTextSize(10);
        // play draws this face into a 600×840 rectangle at scale 1, so the number stays 10 pixels
        // tall in the camera picture.
        canvas.drawText(card.number, 40, 810, ink);
        play(face);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<LiveScanActivity> scanner = openScanner(home);
        View capture = find(scanner.get(), "Capture now");
        // The click is made only once Capture now is enabled, as a user could.
        waitFor(capture::isEnabled);
        capture.performClick();
        waitFor(() -> scanner.get().isFinishing());
        returnResult(home, scanner);
        waitFor(() -> shows(home, "Scan again"));
        // The opened page must show the collector number that only the still's small-print read
        // could have supplied.
        assertTrue(shows(home, card.number));
    }

    /** Keep scanning after the still asked for the 30th anniversary mark: capture works again. */
    @Test public void keepScanningAfterTheAnniversaryQuestion() throws Exception {
        CardResult card = lookup("30th classic");
        Bitmap art = CardArtwork.load(RuntimeEnvironment.getApplication(), card.id, 1);
        play(Bitmap.createScaledBitmap(art, 600, 840, true));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<LiveScanActivity> scanner = openScanner(home);
        View capture = find(scanner.get(), "Capture now");
        waitFor(capture::isEnabled);
        capture.performClick();
        // The still's question about the anniversary mark comes up as an AlertDialog; its negative
        // button keeps scanning.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Capture now must be enabled again, so another still can be taken.
        assertTrue(capture.isEnabled());
    }

    /**
     * The catalogue is closed by try-with-resources after each query; get(0) takes the first hit
     * and throws when there is none.
     */
    private static CardResult lookup(String number) {
        try (CardLookup catalogue = new CardLookup(RuntimeEnvironment.getApplication())) {
            return catalogue.find(number).get(0);
        }
    }

    /** Puts the card on a dark table, as the camera would see it, and names it in the setting. */
    private void play(Bitmap face) throws Exception {
        // The 900×1200 frame with the face at 150,180 to 750,1020 leaves 150 pixels of table left
        // and right and 180 above and below, so every card edge stands against the dark colour.
        Bitmap picture = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        Canvas table = new Canvas(picture);
        table.drawColor(0xff1d2a33);
        RectF place = new RectF(150, 180, 750, 1020);
        Paint card = new Paint(Paint.FILTER_BITMAP_FLAG);
        // A null source rectangle draws the whole face scaled into place, with bitmap filtering
        // from the paint's flag.
        table.drawBitmap(face, null, place, card);
        File file = folder.newFile("camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the file's path goes into the property, and it stays set until unplug clears it.
        System.setProperty("camera.image", file.getPath());
    }

    /**
     * Granting CAMERA first keeps the scanner from asking for permission. The request is only
     * peeked here, not consumed, so returnResult can take the same intent later; setup() runs the
     * scanner through create, start, resume and visible.
     */
    private ActivityController<LiveScanActivity> openScanner(MainActivity home) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        find(home, "Open card scanner").performClick();
        Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LiveScanActivity.class, request).setup();
    }

    /**
     * Consumes the request recorded by openScanner, requires the scanner to have set RESULT_OK,
     * and delivers its result intent to MainActivity. The result is read before the scanner is
     * paused, stopped and destroyed.
     */
    private static void returnResult(MainActivity home, ActivityController<LiveScanActivity> scanner) {
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner.get()).getResultIntent());
        scanner.pause().stop().destroy();
    }

    /**
     * Runs the main looper while recognition works on its own threads. The clock moves a quarter
     * as fast as real time, so the scanner's frame and match timers see tesseract as quick as a
     * phone's recognizer.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The two-minute limit is wall-clock time, not looper time, so slow recognition on a slow
        // machine can still time out.
        long end = System.currentTimeMillis() + 120_000;
        // The condition is checked before the first sleep, so one that already holds returns at
        // once.
        while (!done.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            // Each round spends 20 ms of real time for 5 ms of looper time; a 1-second scanner
            // timer therefore takes about 4 real seconds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the given
     * text, ignoring case. The first match is returned whether shown or not, and none throws
     * IndexOutOfBoundsException.
     */
    private static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Same search as find, but true only if a matching view is shown, meaning it and all its
     * parents are visible.
     */
    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view.isShown()) return true;
        return false;
    }
}
