// Device stand-in for CameraX (androidx.camera.camera2.interop.CaptureRequestOptions): camera2
// capture request values to apply.
package androidx.camera.camera2.interop;

import android.hardware.camera2.CaptureRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike CameraX, this stub has no getCaptureRequestOption, so built values cannot be read back.
 */
public final class CaptureRequestOptions {
    private final Map<CaptureRequest.Key<?>, Object> options;

    private CaptureRequestOptions(Map<CaptureRequest.Key<?>, Object> options) {
        this.options = options;
    }

    public static final class Builder {
        private final Map<CaptureRequest.Key<?>, Object> options = new LinkedHashMap<>();

        public <T> Builder setCaptureRequestOption(CaptureRequest.Key<T> key, T value) {
            options.put(key, value);
            return this;
        }

        public CaptureRequestOptions build() {
            return new CaptureRequestOptions(Collections.unmodifiableMap(new LinkedHashMap<>(options)));
        }
    }
}
