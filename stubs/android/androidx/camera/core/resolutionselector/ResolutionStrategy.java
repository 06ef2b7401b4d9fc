// Device stand-in for CameraX (androidx.camera.core.resolutionselector.ResolutionStrategy): a bound size and fallback rule.
package androidx.camera.core.resolutionselector;

import android.util.Size;

/** The preferred size in sensor orientation (landscape) and what to do when it isn't offered. */
public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_NONE = 0;
    public static final int FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1;

    private final Size boundSize;
    private final int fallbackRule;

    public ResolutionStrategy(Size boundSize, int fallbackRule) {
        this.boundSize = boundSize;
        this.fallbackRule = fallbackRule;
    }

    public Size getBoundSize() {
        return boundSize;
    }

    public int getFallbackRule() {
        return fallbackRule;
    }
}
