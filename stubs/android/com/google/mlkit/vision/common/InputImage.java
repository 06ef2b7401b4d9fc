// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): a bitmap with the turn that makes it upright.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    /** rotationDegrees is 0, 90, 180 or 270, clockwise. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 90 != 0) throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        return new InputImage(bitmap, (rotationDegrees % 360 + 360) % 360);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
