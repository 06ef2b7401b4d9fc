package ie.elrodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

/**
 * Reads the collector line, the small print along the bottom of a card (number such as 012/165,
 * set code), in several passes over enlarged crops of the card's bottom strip. Blocks while it
 * reads, so it runs off the main thread.
 */
final class CollectorReader {
    /** One read line: its text and the recognizer's confidence from 0 to 100. */
    static final class Reading {
        final String text;
        final int confidence;

        Reading(String text, int confidence) {
            this.text = text;
            this.confidence = confidence;
        }
    }

    /**
     * Each pass is a crop of the card as fractions (left, top, right) down to the bottom edge, and
     * how the crop is inked: grey with stretched contrast, black and white split at the crop's own
     * threshold, or that split inverted for light print on a dark strip. The whole strip comes
     * first; then its left and right parts, where the number sits on most cards, larger.
     */
    private static final int GREY = 0;
    private static final int SPLIT = 1;
    private static final int INVERTED = 2;
    private static final float[][] PASSES = {
            {0f, .85f, 1f}, {0f, .85f, 1f}, {0f, .85f, 1f}, {0f, .86f, .6f}, {.4f, .86f, 1f},
    };
    private static final int[] INKS = {GREY, SPLIT, INVERTED, SPLIT, SPLIT};
    /** Crops are enlarged to this width, since the print is a few pixels high in a frame. */
    private static final int READ_WIDTH = 1_800;

    private final TextRecognizer recognizer =
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

    CollectorReader(Context context) {
    }

    /**
     * Hands every line with a digit in it to reading, pass after pass, until reading returns true
     * or the passes run out. A pass the recognizer fails on is skipped.
     */
    void read(Bitmap card, Predicate<Reading> reading) throws InterruptedException {
        for (int pass = 0; pass < PASSES.length; pass++) {
            Bitmap crop = prepare(card, PASSES[pass], INKS[pass]);
            Text text;
            try {
                text = Tasks.await(recognizer.process(InputImage.fromBitmap(crop, 0)), 30, TimeUnit.SECONDS);
            } catch (ExecutionException | TimeoutException failed) {
                continue;
            } finally {
                crop.recycle();
            }
            for (Text.TextBlock block : text.getTextBlocks()) {
                for (Text.Line line : block.getLines()) {
                    if (!line.getText().matches(".*[0-9].*")) continue;
                    int confidence = Math.round(Math.max(0f, Math.min(1f, line.getConfidence())) * 100);
                    if (reading.test(new Reading(line.getText(), confidence))) return;
                }
            }
        }
    }

    private static Bitmap prepare(Bitmap card, float[] area, int ink) {
        int left = Math.round(card.getWidth() * area[0]);
        int top = Math.round(card.getHeight() * area[1]);
        int right = Math.max(left + 1, Math.round(card.getWidth() * area[2]));
        int bottom = card.getHeight();
        int width = READ_WIDTH;
        int height = Math.max(1, Math.round((bottom - top) * width / (float) (right - left)));
        Bitmap crop = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(crop).drawBitmap(card, new Rect(left, top, right, bottom),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[width * height];
        crop.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] histogram = new int[256];
        int[] grey = new int[pixels.length];
        for (int index = 0; index < pixels.length; index++) {
            int pixel = pixels[index];
            grey[index] = (((pixel >> 16) & 0xff) * 299 + ((pixel >> 8) & 0xff) * 587
                    + (pixel & 0xff) * 114) / 1000;
            histogram[grey[index]]++;
        }
        // The print covers little of the strip, so the stretch keeps all but the outermost 0.1%.
        int low = percentile(histogram, pixels.length, .001f);
        int high = Math.max(low + 1, percentile(histogram, pixels.length, .999f));
        int split = otsu(histogram, pixels.length);
        for (int index = 0; index < pixels.length; index++) {
            int value = ink == GREY
                    ? Math.max(0, Math.min(255, (grey[index] - low) * 255 / (high - low)))
                    : (grey[index] > split) == (ink == SPLIT) ? 255 : 0;
            pixels[index] = 0xff000000 | value << 16 | value << 8 | value;
        }
        crop.setPixels(pixels, 0, width, 0, 0, width, height);
        return crop;
    }

    private static int percentile(int[] histogram, int total, float fraction) {
        int seen = 0;
        for (int value = 0; value < 256; value++) {
            seen += histogram[value];
            if (seen >= total * fraction) return value;
        }
        return 255;
    }

    /** The grey level that best splits the crop into two classes (Otsu's method). */
    private static int otsu(int[] histogram, int total) {
        double sum = 0;
        for (int value = 0; value < 256; value++) sum += value * (double) histogram[value];
        double below = 0;
        int count = 0;
        double best = -1;
        int split = 127;
        for (int value = 0; value < 256; value++) {
            count += histogram[value];
            if (count == 0) continue;
            if (count == total) break;
            below += value * (double) histogram[value];
            double meanBelow = below / count;
            double meanAbove = (sum - below) / (total - count);
            double between = count * (double) (total - count) * (meanBelow - meanAbove) * (meanBelow - meanAbove);
            if (between > best) {
                best = between;
                split = value;
            }
        }
        return split;
    }

    void close() {
        recognizer.close();
    }
}
