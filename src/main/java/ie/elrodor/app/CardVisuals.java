/*
 * Builds a 160-bit artwork key from a bitmap and compares keys by Hamming distance. key samples a
 * 10 by 17 grid spanning 19% to 62% of the height and 10% to 90% of the width, recording in each
 * row whether every sample is darker than its left neighbour. decode reads a stored key from 40
 * hex digits, and distance counts differing bits, 0 to 160 between two keys.
 */
package ie.elrodor.app;

import android.graphics.Bitmap;

final class CardVisuals {
    private CardVisuals() {
    }

    static byte[] key(Bitmap source) {
        byte[] bits = new byte[20];
        int width = source.getWidth();
        int height = source.getHeight();
        int dx = Math.max(1, width / 170);
        int dy = Math.max(1, height / 170);
        int bit = 0;
        for (int y = 0; y < 10; y++) {
            int sourceY = (int) ((0.19 + 0.43 * y / 9.0) * height);
            int previous = 0;
            for (int x = 0; x < 17; x++) {
                int sourceX = (int) ((0.10 + 0.80 * x / 16.0) * width);
                int brightness = 0;
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        int pixel = source.getPixel(sourceX + ox * dx, sourceY + oy * dy);
                        // Each of nine taps, about 1/170 of the image apart, adds its rounded luma
                        // with 299/587/114 weights, smoothing noise before the comparison.
                        brightness += (((pixel >> 16) & 0xff) * 299
                                + ((pixel >> 8) & 0xff) * 587
                                + (pixel & 0xff) * 114 + 500) / 1000;
                    }
                }
                if (x != 0) {
                    // Bits fill each byte from its lowest bit; 16 comparisons in each of 10 rows
                    // give 160 bits.
                    if (previous > brightness) bits[bit / 8] |= 1 << (bit % 8);
                    bit++;
                }
                previous = brightness;
            }
        }
        return bits;
    }

    static byte[] decode(String hexadecimal) {
        if (hexadecimal.length() != 40) throw new IllegalArgumentException("Invalid artwork signature");
        byte[] bits = new byte[20];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (byte) Integer.parseInt(hexadecimal.substring(i * 2, i * 2 + 2), 16);
        }
        return bits;
    }

    static int distance(byte[] first, byte[] second) {
        int value = 0;
        // Masking with 0xff stops sign-extended bytes from adding spurious high bits to the count.
        for (int i = 0; i < first.length; i++) value += Integer.bitCount((first[i] ^ second[i]) & 0xff);
        return value;
    }
}
