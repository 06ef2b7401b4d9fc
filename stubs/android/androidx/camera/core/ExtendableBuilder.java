// Device stand-in for CameraX (androidx.camera.core.ExtendableBuilder): a use case builder that interop can extend.
package androidx.camera.core;

/** A builder whose options Camera2Interop.Extender may add to. */
public interface ExtendableBuilder<T> {
    T build();
}
