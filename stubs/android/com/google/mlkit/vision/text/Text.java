// Stand-in for ML Kit's Text result (com.google.mlkit.vision.text): the text read from an image, in
// blocks of lines, each line with the recognizer's confidence.
package com.google.mlkit.vision.text;

import java.util.Collections;
import java.util.List;

public final class Text {
    private final String text;
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = Collections.unmodifiableList(blocks);
        StringBuilder all = new StringBuilder();
        for (TextBlock block : blocks) {
            if (all.length() > 0) all.append('\n');
            all.append(block.getText());
        }
        text = all.toString();
    }

    /** Every block's text, one block after another, separated by line breaks. */
    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static final class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = Collections.unmodifiableList(lines);
        }

        public String getText() {
            StringBuilder text = new StringBuilder();
            for (Line line : lines) {
                if (text.length() > 0) text.append('\n');
                text.append(line.getText());
            }
            return text.toString();
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static final class Line {
        private final String text;
        private final float confidence;

        Line(String text, float confidence) {
            this.text = text;
            this.confidence = confidence;
        }

        public String getText() {
            return text;
        }

        /** From 0 to 1. */
        public float getConfidence() {
            return confidence;
        }
    }
}
