// Stand-in for ML Kit's TextRecognizer (com.google.mlkit.vision.text): reads the text of an image.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

/** Tasks complete off the calling thread; their listeners run on the main thread unless given an executor. */
public interface TextRecognizer extends java.io.Closeable {
    Task<Text> process(InputImage image);

    @Override void close();
}
