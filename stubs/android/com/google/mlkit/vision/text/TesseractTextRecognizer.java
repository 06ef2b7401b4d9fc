// Stand-in for ML Kit's on-device text recognizer (com.google.mlkit.vision.text): each image is
// written to a temporary PNG and read by Debian's tesseract (tesseract-ocr, tesseract-ocr-eng).
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** Images are read one at a time, in the order given, on the recognizer's own thread. */
final class TesseractTextRecognizer implements TextRecognizer {
    private final String language;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "text-recognizer");
        thread.setDaemon(true);
        return thread;
    });

    TesseractTextRecognizer(String language) {
        this.language = language;
    }

    /** The bitmap is copied before this returns, so the caller may recycle it at once. */
    @Override public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix turn = new Matrix();
            turn.setRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png))
            return Tasks.forException(new IOException("Could not encode the image"));
        TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        try {
            worker.execute(() -> {
                try {
                    result.setResult(read(png.toByteArray()));
                } catch (Exception failure) {
                    result.setException(failure);
                }
            });
        } catch (RejectedExecutionException closed) {
            return Tasks.forException(new IllegalStateException("The recognizer is closed", closed));
        }
        return result.getTask();
    }

    private Text read(byte[] png) throws IOException, InterruptedException {
        File input = File.createTempFile("recognize", ".png");
        try {
            Files.write(input.toPath(), png);
            ProcessBuilder command = new ProcessBuilder("tesseract", input.getPath(), "stdout",
                    "-l", language, "--psm", "11", "tsv");
            command.environment().put("OMP_THREAD_LIMIT", "1");
            command.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = command.start();
            String tsv;
            try (InputStream output = process.getInputStream()) {
                tsv = new String(output.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (process.waitFor() != 0) throw new IOException("tesseract failed");
            return parse(tsv);
        } finally {
            input.delete();
        }
    }

    /**
     * tesseract's TSV has one row a word (level 5) with block, paragraph and line numbers and a
     * confidence from 0 to 100. Words of one line join with spaces; a line's confidence is the
     * mean of its words'. Lines without any word are dropped, and so are empty blocks.
     */
    static Text parse(String tsv) {
        Map<String, List<String>> lineWords = new LinkedHashMap<>();
        Map<String, Float> lineConfidence = new LinkedHashMap<>();
        Map<String, List<String>> blockLines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] fields = row.split("\t", -1);
            if (fields.length < 12 || !fields[0].equals("5")) continue;
            String word = fields[11].trim();
            if (word.isEmpty()) continue;
            String block = fields[1] + '.' + fields[2];
            String line = block + '.' + fields[3] + '.' + fields[4];
            if (!lineWords.containsKey(line))
                blockLines.computeIfAbsent(block, ignored -> new ArrayList<>()).add(line);
            lineWords.computeIfAbsent(line, ignored -> new ArrayList<>()).add(word);
            lineConfidence.merge(line, Math.max(0f, Float.parseFloat(fields[10])), Float::sum);
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (List<String> lines : blockLines.values()) {
            List<Text.Line> read = new ArrayList<>();
            for (String line : lines) {
                List<String> words = lineWords.get(line);
                read.add(new Text.Line(String.join(" ", words),
                        lineConfidence.get(line) / words.size() / 100f));
            }
            blocks.add(new Text.TextBlock(read));
        }
        return new Text(blocks);
    }

    @Override public void close() {
        worker.shutdown();
    }
}
