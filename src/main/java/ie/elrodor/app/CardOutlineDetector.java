package ie.elrodor.app;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the outline of one card in a camera frame or still. The image is shrunk to a working grid
 * of luma, each side of the card is found as the first strong edge met scanning inwards from that
 * side of the search area, a line is fitted through each side's edge points, and the four lines
 * are intersected. An outline is only given when the corners make a card-shaped quadrilateral.
 * Not thread-safe: one detector is used from one thread.
 */
final class CardOutlineDetector {
    /** Longer side of the working grid, in cells. */
    private static final int WORK = 240;
    /** Width over height of a card, 63:88, and how far a seen outline may differ from it. */
    private static final float CARD_RATIO = 63f / 88f;
    private static final float RATIO_TOLERANCE = .22f;
    /** Edge points within this many cells of a fitted line count for it. */
    private static final float INLIER_CELLS = 1.5f;

    private float[] luma;
    private float[] gradientX;
    private float[] gradientY;
    private int width;
    private int height;
    /** What one cell is as a fraction of the source's width and height. */
    private float cellWidth;
    private float cellHeight;

    private CardOutlineDetector() {
    }

    static CardOutlineDetector create() {
        return new CardOutlineDetector();
    }

    /**
     * points are the corners top-left, top-right, bottom-right, bottom-left as x, y pairs in
     * fractions of the frame (of its crop rect for camera frames), the order alignCard maps to
     * 0,0 / w,0 / w,h / 0,h. bounds encloses them.
     */
    static final class Outline {
        final float[] points;
        final RectF bounds;

        Outline(float[] points) {
            this.points = points;
            bounds = new RectF(points[0], points[1], points[0], points[1]);
            for (int index = 2; index < points.length; index += 2)
                bounds.union(points[index], points[index + 1]);
        }

        /**
         * Smooths a newly seen outline against this one: corners move half way towards it, which
         * steadies the drawn outline against a corner jittering by a cell or two. A corner moving
         * more than 6% of the frame means the card itself moved, and the new outline is taken as
         * it is.
         */
        Outline follow(Outline next) {
            float[] blended = new float[points.length];
            for (int index = 0; index < points.length; index += 2) {
                if (Math.hypot(next.points[index] - points[index],
                        next.points[index + 1] - points[index + 1]) > .06) return next;
                blended[index] = (points[index] + next.points[index]) / 2;
                blended[index + 1] = (points[index + 1] + next.points[index + 1]) / 2;
            }
            return new Outline(blended);
        }
    }

    /**
     * Looks for the card in the frame's crop rect, around guide (fractions of the crop rect)
     * widened by 8% each way and, when there is one, around the previous outline. With a tap the
     * card must cover the tapped point. Null when no card-shaped outline is found.
     */
    Outline find(ImageProxy frame, RectF guide, PointF tap, Outline previous) {
        Rect crop = frame.getCropRect();
        ImageProxy.PlaneProxy plane = frame.getPlanes()[0];
        ByteBuffer pixels = plane.getBuffer().duplicate();
        int start = pixels.position();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int step = stepFor(crop.width(), crop.height());
        if (!prepare(crop.width(), crop.height(), step)) return null;
        byte[] row = new byte[crop.width() * pixelStride];
        for (int y = 0; y < height * step; y++) {
            pixels.limit(start + (crop.top + y) * rowStride + crop.left * pixelStride + row.length);
            pixels.position(start + (crop.top + y) * rowStride + crop.left * pixelStride);
            pixels.get(row);
            float[] cells = luma;
            int offset = (y / step) * width;
            for (int x = 0; x < width * step; x++) {
                int at = x * pixelStride;
                cells[offset + x / step] += (row[at] & 0xff) * .299f + (row[at + 1] & 0xff) * .587f
                        + (row[at + 2] & 0xff) * .114f;
            }
        }
        RectF region = new RectF(guide);
        region.inset(-guide.width() * .08f, -guide.height() * .08f);
        if (previous != null) {
            RectF before = new RectF(previous.bounds);
            before.inset(-before.width() * .08f, -before.height() * .08f);
            region.union(before);
        }
        if (!region.intersect(0, 0, 1, 1)) return null;
        return detect(step * step, region, tap);
    }

    /** Looks for the card anywhere in a still; points are fractions of the still. */
    Outline findCaptured(Bitmap image) {
        int step = stepFor(image.getWidth(), image.getHeight());
        if (!prepare(image.getWidth(), image.getHeight(), step)) return null;
        int[] row = new int[image.getWidth()];
        for (int y = 0; y < height * step; y++) {
            image.getPixels(row, 0, row.length, 0, y, row.length, 1);
            int offset = (y / step) * width;
            for (int x = 0; x < width * step; x++) {
                int pixel = row[x];
                luma[offset + x / step] += ((pixel >> 16) & 0xff) * .299f
                        + ((pixel >> 8) & 0xff) * .587f + (pixel & 0xff) * .114f;
            }
        }
        return detect(step * step, new RectF(0, 0, 1, 1), null);
    }

    void close() {
        luma = gradientX = gradientY = null;
    }

    private static int stepFor(int sourceWidth, int sourceHeight) {
        return Math.max(1, (int) Math.ceil(Math.max(sourceWidth, sourceHeight) / (float) WORK));
    }

    /** Sizes the grid for a source image; false when it is too small to hold a card. */
    private boolean prepare(int sourceWidth, int sourceHeight, int step) {
        width = sourceWidth / step;
        height = sourceHeight / step;
        if (width < 24 || height < 24) return false;
        cellWidth = step / (float) sourceWidth;
        cellHeight = step / (float) sourceHeight;
        int cells = width * height;
        if (luma == null || luma.length < cells) {
            luma = new float[cells];
            gradientX = new float[cells];
            gradientY = new float[cells];
        } else Arrays.fill(luma, 0, cells, 0f);
        return true;
    }

    /** cellArea is the number of source pixels summed into each cell. */
    private Outline detect(int cellArea, RectF area, PointF tap) {
        for (int index = 0; index < width * height; index++) luma[index] /= cellArea;
        // Sobel gradients; the outermost cells keep none.
        float[] magnitudes = new float[width * height];
        int counted = 0;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int at = y * width + x;
                float gx = luma[at - width + 1] + 2 * luma[at + 1] + luma[at + width + 1]
                        - luma[at - width - 1] - 2 * luma[at - 1] - luma[at + width - 1];
                float gy = luma[at + width - 1] + 2 * luma[at + width] + luma[at + width + 1]
                        - luma[at - width - 1] - 2 * luma[at - width] - luma[at - width + 1];
                gradientX[at] = gx;
                gradientY[at] = gy;
                magnitudes[counted++] = Math.abs(gx) + Math.abs(gy);
            }
        }
        for (int x = 0; x < width; x++) {
            gradientX[x] = gradientY[x] = 0;
            gradientX[(height - 1) * width + x] = gradientY[(height - 1) * width + x] = 0;
        }
        for (int y = 0; y < height; y++) {
            gradientX[y * width] = gradientY[y * width] = 0;
            gradientX[y * width + width - 1] = gradientY[y * width + width - 1] = 0;
        }
        // An edge is a third as strong as the strongest 2% of the image's edges, and never so weak
        // that sensor noise passes (a step of about 15 grey levels).
        Arrays.sort(magnitudes, 0, counted);
        float threshold = Math.max(60f, magnitudes[(int) (counted * .98f)] / 3f);

        int left = Math.max(1, (int) (area.left / cellWidth));
        int right = Math.min(width - 2, (int) Math.ceil(area.right / cellWidth) - 1);
        int top = Math.max(1, (int) (area.top / cellHeight));
        int bottom = Math.min(height - 2, (int) Math.ceil(area.bottom / cellHeight) - 1);
        if (right - left < 16 || bottom - top < 16) return null;
        float[] leftLine = fit(scan(left, right, top, bottom, true, true, threshold), bottom - top);
        float[] rightLine = fit(scan(left, right, top, bottom, true, false, threshold), bottom - top);
        float[] topLine = fit(scan(left, right, top, bottom, false, true, threshold), right - left);
        float[] bottomLine = fit(scan(left, right, top, bottom, false, false, threshold), right - left);
        if (leftLine == null || rightLine == null || topLine == null || bottomLine == null) return null;

        float[] corners = new float[8];
        corner(leftLine, topLine, corners, 0);
        corner(rightLine, topLine, corners, 2);
        corner(rightLine, bottomLine, corners, 4);
        corner(leftLine, bottomLine, corners, 6);
        if (!cardShaped(corners)) return null;
        float[] points = new float[8];
        for (int index = 0; index < 8; index += 2) {
            points[index] = corners[index] * cellWidth;
            points[index + 1] = corners[index + 1] * cellHeight;
        }
        Outline outline = new Outline(points);
        return tap == null || contains(points, tap.x, tap.y) ? outline : null;
    }

    /**
     * Edge points of one side. Rows (for the left and right sides) or columns (top and bottom) in
     * the middle 80% of the area are scanned from the side towards the centre; the first cell whose
     * gradient across the scan passes the threshold is followed to its peak. Each point is
     * {position along the side, position across it}, the latter at the cell boundary the edge
     * crosses.
     */
    private List<float[]> scan(int left, int right, int top, int bottom, boolean rows,
            boolean forward, float threshold) {
        List<float[]> found = new ArrayList<>();
        int from = rows ? top : left;
        int to = rows ? bottom : right;
        int margin = (to - from) / 10;
        int near = rows ? (forward ? left : right) : (forward ? top : bottom);
        int centre = rows ? (left + right) / 2 : (top + bottom) / 2;
        int direction = forward ? 1 : -1;
        for (int along = from + margin; along <= to - margin; along++) {
            for (int across = near; forward ? across <= centre : across >= centre; across += direction) {
                float strength = strength(rows, along, across);
                if (strength < threshold) continue;
                while (true) {
                    int next = across + direction;
                    if (forward ? next > centre : next < centre) break;
                    float further = strength(rows, along, next);
                    if (further <= strength) break;
                    strength = further;
                    across = next;
                }
                found.add(new float[]{along + .5f, forward ? across + 1 : across});
                break;
            }
        }
        return found;
    }

    /** Gradient across the scan at a cell, or 0 where the edge runs across the scan instead. */
    private float strength(boolean rows, int along, int across) {
        int at = rows ? along * width + across : across * width + along;
        float normal = Math.abs(rows ? gradientX[at] : gradientY[at]);
        float tangent = Math.abs(rows ? gradientY[at] : gradientX[at]);
        return normal >= tangent ? normal : 0;
    }

    /**
     * Fits across = slope × along + offset through the points by trying lines through pairs of
     * evenly picked points, keeping the one most points lie within 1.5 cells of, and refining it
     * by least squares over those points. Null when fewer than 30% of the scanned lines (and fewer
     * than 8 points) agree, or the side leans more than about 22°.
     */
    private static float[] fit(List<float[]> points, int span) {
        int needed = Math.max(8, (int) (span * .8f * .3f));
        if (points.size() < needed) return null;
        int picks = Math.min(points.size(), 24);
        List<float[]> best = null;
        for (int first = 0; first < picks; first++) {
            for (int second = first + 1; second < picks; second++) {
                float[] a = points.get(first * points.size() / picks);
                float[] b = points.get(second * points.size() / picks);
                if (Math.abs(b[0] - a[0]) < 4) continue;
                float slope = (b[1] - a[1]) / (b[0] - a[0]);
                if (Math.abs(slope) > .4f) continue;
                float offset = a[1] - slope * a[0];
                List<float[]> inliers = new ArrayList<>();
                for (float[] point : points)
                    if (Math.abs(point[1] - slope * point[0] - offset) <= INLIER_CELLS) inliers.add(point);
                if (best == null || inliers.size() > best.size()) best = inliers;
            }
        }
        if (best == null || best.size() < needed) return null;
        double n = best.size(), su = 0, sv = 0, suu = 0, suv = 0;
        for (float[] point : best) {
            su += point[0];
            sv += point[1];
            suu += point[0] * (double) point[0];
            suv += point[0] * (double) point[1];
        }
        double spread = n * suu - su * su;
        if (spread <= 0) return null;
        double slope = (n * suv - su * sv) / spread;
        if (Math.abs(slope) > .4) return null;
        return new float[]{(float) slope, (float) ((sv - slope * su) / n)};
    }

    /** Where a side line (x = a·y + b) meets a top or bottom line (y = c·x + d). */
    private static void corner(float[] side, float[] edge, float[] corners, int at) {
        float x = (side[0] * edge[1] + side[1]) / (1 - side[0] * edge[0]);
        corners[at] = x;
        corners[at + 1] = edge[0] * x + edge[1];
    }

    /**
     * Inside the image, convex, at least a quarter of the image high, opposite sides within 25% of
     * each other, and the card's width-to-height ratio within tolerance.
     */
    private boolean cardShaped(float[] c) {
        for (int index = 0; index < 8; index += 2)
            if (c[index] < -1 || c[index] > width + 1 || c[index + 1] < -1 || c[index + 1] > height + 1)
                return false;
        float top = (float) Math.hypot(c[2] - c[0], c[3] - c[1]);
        float rightSide = (float) Math.hypot(c[4] - c[2], c[5] - c[3]);
        float bottom = (float) Math.hypot(c[6] - c[4], c[7] - c[5]);
        float leftSide = (float) Math.hypot(c[0] - c[6], c[1] - c[7]);
        if ((leftSide + rightSide) / 2 < height * .25f) return false;
        if (Math.max(top, bottom) > 1.25f * Math.min(top, bottom)
                || Math.max(leftSide, rightSide) > 1.25f * Math.min(leftSide, rightSide)) return false;
        float ratio = (top + bottom) / (leftSide + rightSide);
        if (Math.abs(ratio - CARD_RATIO) > CARD_RATIO * RATIO_TOLERANCE) return false;
        float sign = 0;
        for (int index = 0; index < 8; index += 2) {
            int next = (index + 2) % 8;
            int after = (index + 4) % 8;
            float cross = (c[next] - c[index]) * (c[after + 1] - c[next + 1])
                    - (c[next + 1] - c[index + 1]) * (c[after] - c[next]);
            if (cross == 0 || sign != 0 && Math.signum(cross) != sign) return false;
            sign = Math.signum(cross);
        }
        return true;
    }

    private static boolean contains(float[] points, float x, float y) {
        boolean inside = false;
        for (int index = 0, last = 6; index < 8; last = index, index += 2) {
            if ((points[index + 1] > y) != (points[last + 1] > y)
                    && x < (points[last] - points[index]) * (y - points[index + 1])
                    / (points[last + 1] - points[index + 1]) + points[index]) inside = !inside;
        }
        return inside;
    }
}
