// Device stand-in for CameraX (androidx.camera.core.ImageAnalysis): frames handed to an analyzer while the camera runs.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

/**
 * Delivers upright RGBA_8888 frames to the analyzer on its executor. With either backpressure
 * strategy a new frame is only made once the previous one is closed, so a slow analyzer sees the
 * latest picture rather than a queue.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;

    /** The analyzer and its executor, replaced together. */
    static final class Target {
        final Executor executor;
        final Analyzer analyzer;

        Target(Executor executor, Analyzer analyzer) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
    }

    private volatile Target target;

    private ImageAnalysis(ResolutionSelector resolution) {
        super(resolution);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        target = new Target(executor, analyzer);
    }

    public void clearAnalyzer() {
        target = null;
    }

    Target target() {
        return target;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder implements ExtendableBuilder<ImageAnalysis> {
        private ResolutionSelector resolution;
        private int format = OUTPUT_IMAGE_FORMAT_YUV_420_888;
        private boolean rotationEnabled;

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector selector) {
            resolution = selector;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setOutputImageRotationEnabled(boolean enabled) {
            rotationEnabled = enabled;
            return this;
        }

        public Builder setOutputImageFormat(int format) {
            this.format = format;
            return this;
        }

        /** The stand-in's pictures are upright RGBA, so it makes only that kind of frame. */
        @Override public ImageAnalysis build() {
            if (format != OUTPUT_IMAGE_FORMAT_RGBA_8888 || !rotationEnabled)
                throw new IllegalArgumentException(
                        "The image-file camera delivers only upright RGBA_8888 frames");
            return new ImageAnalysis(resolution);
        }
    }
}
