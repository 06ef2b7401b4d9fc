// Device stand-in for CameraX (androidx.camera.core.UseCase): what preview, analysis and capture share.
package androidx.camera.core;

import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;

/**
 * A use case bound to at most one camera at a time. The camera's picture is upright, so images
 * come out upright whatever target rotation the builders are given.
 */
public abstract class UseCase {
    final ResolutionSelector resolution;
    volatile ImageFileCamera camera;

    UseCase(ResolutionSelector resolution) {
        this.resolution = resolution;
    }

    /**
     * The scale the camera's picture is delivered at for this use case. The camera offers its
     * picture's own size and any size below it, so the closest size at or above the bound is the
     * picture shrunk until one side meets the bound; a picture smaller than the bound, or a rule
     * with no fallback that the picture cannot meet exactly, keeps its own size.
     */
    float scaleFor(int width, int height) {
        ResolutionStrategy strategy = resolution == null ? null : resolution.getResolutionStrategy();
        if (strategy == null || strategy.getBoundSize() == null) return 1f;
        Size bound = strategy.getBoundSize();
        float longSide = Math.max(bound.getWidth(), bound.getHeight());
        float shortSide = Math.min(bound.getWidth(), bound.getHeight());
        float scale = Math.max(longSide / Math.max(width, height), shortSide / Math.min(width, height));
        if (strategy.getFallbackRule() == ResolutionStrategy.FALLBACK_RULE_NONE && scale > 1f) return 1f;
        return Math.min(1f, scale);
    }
}
