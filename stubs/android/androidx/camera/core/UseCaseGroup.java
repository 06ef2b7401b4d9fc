// Device stand-in for CameraX (androidx.camera.core.UseCaseGroup): use cases bound together under one viewport.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UseCaseGroup {
    private final ViewPort viewPort;
    private final List<UseCase> useCases;

    private UseCaseGroup(ViewPort viewPort, List<UseCase> useCases) {
        this.viewPort = viewPort;
        this.useCases = useCases;
    }

    public ViewPort getViewPort() {
        return viewPort;
    }

    public List<UseCase> getUseCases() {
        return useCases;
    }

    public static final class Builder {
        private ViewPort viewPort;
        private final List<UseCase> useCases = new ArrayList<>();

        public Builder setViewPort(ViewPort viewPort) {
            this.viewPort = viewPort;
            return this;
        }

        public Builder addUseCase(UseCase useCase) {
            useCases.add(useCase);
            return this;
        }

        /**
         * Builds with no use case added in this stub, unlike CameraX, which throws
         * IllegalArgumentException then.
         */
        public UseCaseGroup build() {
            return new UseCaseGroup(viewPort, Collections.unmodifiableList(new ArrayList<>(useCases)));
        }
    }
}
