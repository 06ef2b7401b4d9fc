// Stand-in for ML Kit's Latin-script text recognizer options (com.google.mlkit.vision.text.latin):
// the stand-in recognizer reads English with tesseract.
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("eng");

    private final String language;

    private TextRecognizerOptions(String language) {
        this.language = language;
    }

    /** The tesseract language the recognizer reads. */
    public String language() {
        return language;
    }
}
