/*
 * Checks, without the scanner's screen, the pieces it relies on: CardScan.Index matching
 * recognised text against a fixture catalogue, CardOutlineDetector finding and smoothing a card's
 * corners, CollectorReader reading small print on a worker thread, and CaptureQuality's sharpness
 * score and exposure plan. load builds the index and the card for 012/165 before each test and
 * fills unlike with 0xff bytes; close releases the catalogue afterwards.
 */
package ie.elrodor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the scanner job rests on: matching read text, finding the card, judging a still. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanRulesTest {
    /**
     * JUnit makes a new instance for each test, so each test opens its own catalogue, and close
     * releases it.
     */
    private final FixtureCatalogue catalogue = new FixtureCatalogue(RuntimeEnvironment.getApplication());
    private CardScan.Index index;
    private CardResult umbreon;
    /**
     * Twenty 0xff bytes, set in load and passed as the byte-array argument of nameNumberMatch,
     * evidenceMatch and visualMatch.
     */
    private final byte[] unlike = new byte[20];

    @Before public void load() {
        index = catalogue.scannerIndex();
        umbreon = catalogue.find("012/165").get(0);
        Arrays.fill(unlike, (byte) 0xff);
    }

    @After public void close() {
        catalogue.close();
    }

    /**
     * First hit for the query; a query with no hit throws IndexOutOfBoundsException.
     */
    private CardResult card(String query) {
        return catalogue.find(query).get(0);
    }

    @Test public void collectorNumbersInTheirReadForms() {
        // The number with each 0 read as the letter O and the slash read as " | " must still match
        // exactly, and ids must hold one entry per printing the catalogue finds for 012/165.
        CardScan.Match match = index.match(umbreon.name + "\n" + umbreon.number.replace('0', 'O').replace("/", " | "));
        assertTrue(match.exact);
        assertEquals(umbreon.number, match.number);
        assertEquals(catalogue.find("012/165").size(), match.ids.length);
        CardResult promo = card("svp 094");
        // A promo number with O for 0 must resolve to the promo's own set.
        assertEquals(promo.set, index.match(promo.name + "\n" + promo.number.replace('0', 'O')).set);
        // Repairs of the collector line: a rarity mark read as 0, a lost slash, a bare number.
        assertTrue(index.collectorMatch(umbreon.name, umbreon.number + "0").exact);
        CardResult other = card("045/198");
        // Example: "045/198" read as "045 198" still resolves to that card's set.
        assertEquals(other.set, index.collectorMatch(other.name, other.number.replace("/", " ")).set);
        CardResult houndour = card("101/165");
        // A bare "101" beside the name is enough to find the card for 101/165.
        assertEquals(houndour.set, index.nameNumberMatch(houndour.name, "101", unlike).set);
        // A set code such as "SVI" beside the fraction is not a promo number.
        assertEquals(houndour.set, index.nameNumberMatch(houndour.name, "SVI " + houndour.number, unlike).set);
    }

    @Test public void nearTitlesAndAmbiguity() {
        // The title with its final O read as 0 still finds the card, but only as a non-exact
        // match.
        CardScan.Match near = index.match("UMBRE0N " + umbreon.number);
        assertFalse(near.exact);
        assertEquals(umbreon.name, near.name);
        CardResult gengar = card("094/165");
        // Titles under seven letters must be read exactly.
        assertNull(index.match(gengar.name.replace('r', 'p') + " " + gengar.number));
        CardResult pikachu = card("025/165");
        // Two name-and-number pairs for different cards in one read are ambiguous, so no match is
        // given.
        assertNull(index.match(umbreon.name + " " + umbreon.number + "\n" + pikachu.name + " " + pikachu.number));
    }

    @Test public void classicCardsNeedTheirAttacksAndConfirmation() {
        CardResult classic = card("30th classic");
        // For the classic card, name and number alone give no match.
        assertNull(index.match(classic.name + "\n" + classic.number));
        // The name with two attack lines and their damage matches, and the match asks for the
        // printing to be confirmed.
        CardScan.Match seen = index.evidenceMatch(classic.name + "\nFire Spin 30\nBurning Wing 120", unlike);
        assertTrue(seen.confirmPrinting);
        assertEquals(classic.name, seen.name);
        // The name with only the first attack's title, and no second attack, gives no match.
        assertNull(index.evidenceMatch(classic.name + "\nFire Spin", unlike));
        // A fraction read beside the name is weighed against the classic card's bare number.
        assertNull(index.visualMatch(classic.name + "\n4/102", unlike));
    }

    /** A card tilted by 7° on a dark table: corners in alignCard's order, within 1.5%. */
    @Test public void outlineOfADrawnCard() {
        Bitmap table = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(table);
        canvas.drawColor(0xff1d2a33);
        // Corners of the untilted 378×528 card, clockwise from top left; the tilt turns them about
        // its centre, (220+598)/2 = 409 and (200+728)/2 = 464.
        float[] corners = {220, 200, 598, 200, 598, 728, 220, 728};
        Matrix tilt = new Matrix();
        tilt.setRotate(7, 409, 464);
        tilt.mapPoints(corners);
        Path card = new Path();
        card.addRoundRect(new RectF(220, 200, 598, 728), 14, 14, Path.Direction.CW);
        card.transform(tilt);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xfff3d36b);
        canvas.drawPath(card, paint);
        CardOutlineDetector detector = CardOutlineDetector.create();
        CardOutlineDetector.Outline outline = detector.findCaptured(table);
        for (int at = 0; at < 8; at += 2) {
            // Outline points are fractions of the image: an x of 220 would be 220/800 = 0.275, and
            // each must be within 0.015 of the tilted corner.
            assertEquals(corners[at] / 800, outline.points[at], .015);
            assertEquals(corners[at + 1] / 1000, outline.points[at + 1], .015);
        }
        // Jitter is halved; a card that moved is followed at once.
        float[] moved = outline.points.clone();
        moved[0] += .01f;
        // A first corner moved by 0.01 is followed only halfway, so it comes back 0.005 from the
        // old outline.
        assertEquals(outline.points[0] + .005f, outline.follow(new CardOutlineDetector.Outline(moved)).points[0], 1e-6);
        moved[0] += .1f;
        CardOutlineDetector.Outline jump = new CardOutlineDetector.Outline(moved);
        // Moved by a further 0.1, to 0.11 in all, follow returns the new outline itself, not a
        // blend.
        assertSame(jump, outline.follow(jump));
        canvas.drawColor(0xff1d2a33);
        // The same detector on a table with no card must find no outline.
        assertNull(detector.findCaptured(table));
    }

    /** Print too small for a whole-card read is read from the enlarged bottom strip. */
    @Test public void collectorReaderReadsTheSmallPrint() throws Exception {
        Bitmap face = Bitmap.createBitmap(600, 840, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(face);
        canvas.drawColor(0xfff3d36b);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        ink.setTextSize(10);
        canvas.drawText(umbreon.number, 40, 810, ink);
        List<CollectorReader.Reading> readings = new ArrayList<>();
        CollectorReader reader = new CollectorReader(RuntimeEnvironment.getApplication());
        // read runs on its own thread and may block; the callback records every reading, and since
        // add always returns true, its answer is whether this reading equals the number.
        Thread reading = new Thread(() -> {
            try {
                reader.read(face, read -> readings.add(read) && read.text.equals(umbreon.number));
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            }
        });
        reading.start();
        // The join waits at most 60 seconds; readings is an unsynchronised list filled by the
        // reading thread and read only after the join.
        reading.join(60_000);
        reader.close();
        // The last recorded reading must be the number, read with a confidence between 60 and 100.
        CollectorReader.Reading last = readings.get(readings.size() - 1);
        assertEquals(umbreon.number, last.text);
        assertTrue(last.confidence >= 60 && last.confidence <= 100);
    }

    @Test public void sharpnessAndExposurePlan() {
        Bitmap print = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(print);
        canvas.drawColor(0xffffffff);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setTextSize(24);
        canvas.drawText(umbreon.number, 20, 60, ink);
        // Shrinking to 50×25 and scaling back to 200×100 blurs the text by a factor of four.
        Bitmap soft = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(print, 50, 25, true), 200, 100, true);
        assertTrue(sharpness(print) > 2 * sharpness(soft));
        // 1/30 s at ISO 100 becomes 1/250 s at ISO 834; a sensor topping out at ISO 400 cuts less.
        CaptureQuality.Exposure plan = CaptureQuality.exposure(33_333_333L, 100, 100_000L, 1_000_000_000L, 50, 3200);
        // Trace: 33,333,333 ns × ISO 100 ≈ 3.33e9, and 4,000,000 ns × ISO 834 ≈ 3.34e9, so the
        // light is kept while the time drops eightfold.
        assertArrayEquals(new long[]{4_000_000L, 834}, new long[]{plan.nanos, plan.iso});
        plan = CaptureQuality.exposure(33_333_333L, 100, 100_000L, 1_000_000_000L, 50, 400);
        // With ISO 400 as the sixth argument, the same light needs 3.333e9 / 400 ≈ 8,333,333.3 ns,
        // given as 8,333,334.
        assertArrayEquals(new long[]{8_333_334L, 400}, new long[]{plan.nanos, plan.iso});
        // A 2 ms frame gets no plan.
        assertNull(CaptureQuality.exposure(2_000_000L, 100, 100_000L, 1_000_000_000L, 50, 3200));
        // With the fifth argument (800) above the sixth (400), no plan is made.
        assertNull(CaptureQuality.exposure(33_333_333L, 100, 100_000L, 1_000_000_000L, 800, 400));
    }

    /**
     * Copies the ARGB pixels row by row with a stride equal to the width, the layout sharpness
     * reads.
     */
    private static double sharpness(Bitmap image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return CaptureQuality.sharpness(pixels, image.getWidth(), image.getHeight());
    }
}
