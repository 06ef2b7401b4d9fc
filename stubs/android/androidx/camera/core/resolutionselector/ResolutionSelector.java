// Device stand-in for CameraX (androidx.camera.core.resolutionselector.ResolutionSelector): the size a use case asks for.
package androidx.camera.core.resolutionselector;

/** Carries the resolution strategy the camera applies to its picture. */
public final class ResolutionSelector {
    private final ResolutionStrategy strategy;

    private ResolutionSelector(ResolutionStrategy strategy) {
        this.strategy = strategy;
    }

    public ResolutionStrategy getResolutionStrategy() {
        return strategy;
    }

    public static final class Builder {
        private ResolutionStrategy strategy;

        public Builder setResolutionStrategy(ResolutionStrategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector(strategy);
        }
    }
}
