package ie.elrodor.app;

/**
 * Measures for still captures: how sharp a shot is, and a shorter exposure that keeps a hand-held
 * card from blurring.
 */
final class CaptureQuality {
    /**
     * Longest exposure planned for a still: 1/250 s. Hand shake at arm's length blurs small print
     * over longer exposures.
     */
    private static final long STILL_NANOS = 4_000_000L;

    private CaptureQuality() {
    }

    /** A manual exposure: time in nanoseconds and sensitivity (ISO). */
    static final class Exposure {
        final long nanos;
        final int iso;

        Exposure(long nanos, int iso) {
            this.nanos = nanos;
            this.iso = iso;
        }
    }

    /**
     * Variance of the 4-neighbour Laplacian of luma over the inner pixels. Blur flattens the
     * Laplacian, so a sharper shot of the same card scores higher; an image under 3 × 3 scores 0.
     */
    static double sharpness(int[] pixels, int width, int height) {
        if (width < 3 || height < 3) return 0;
        double sum = 0;
        double squares = 0;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int at = y * width + x;
                double laplacian = 4 * luma(pixels[at]) - luma(pixels[at - 1]) - luma(pixels[at + 1])
                        - luma(pixels[at - width]) - luma(pixels[at + width]);
                sum += laplacian;
                squares += laplacian * laplacian;
            }
        }
        double count = (width - 2) * (double) (height - 2);
        double mean = sum / count;
        return squares / count - mean * mean;
    }

    private static double luma(int pixel) {
        return ((pixel >> 16) & 0xff) * .299 + ((pixel >> 8) & 0xff) * .587 + (pixel & 0xff) * .114;
    }

    /**
     * Keeps the measured light (time × ISO) while cutting the time to 1/250 s, raising ISO to make
     * up, within the sensor's ranges. When ISO tops out, the time is only cut as far as the highest
     * ISO makes up for. Null when the measured time is already that short, nothing can be cut, or
     * a value or range is unusable; auto exposure is kept then.
     */
    static Exposure exposure(long measuredNanos, int measuredIso, long minNanos, long maxNanos,
            int minIso, int maxIso) {
        if (measuredNanos <= 0 || measuredIso <= 0 || minNanos <= 0 || minNanos > maxNanos
                || minIso <= 0 || minIso > maxIso || measuredNanos <= STILL_NANOS) return null;
        double light = (double) measuredNanos * measuredIso;
        long nanos = Math.max(minNanos, Math.min(maxNanos, STILL_NANOS));
        long iso = (long) Math.ceil(light / nanos);
        if (iso > maxIso) {
            iso = maxIso;
            nanos = Math.max(minNanos, Math.min(maxNanos, (long) Math.ceil(light / maxIso)));
        }
        iso = Math.max(minIso, iso);
        return nanos >= measuredNanos ? null : new Exposure(nanos, (int) iso);
    }
}
