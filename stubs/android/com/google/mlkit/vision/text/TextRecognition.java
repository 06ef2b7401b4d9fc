// Stand-in for ML Kit's TextRecognition (com.google.mlkit.vision.text): makes recognizers that run
// Debian's tesseract (packages tesseract-ocr, tesseract-ocr-eng) instead of the device models.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TesseractTextRecognizer(options.language());
    }
}
