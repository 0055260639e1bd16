// Stand-in for CameraX's CameraControl, written from this app's calls.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/** Torch, focus and zoom; each future fails with OperationCanceledException while the camera is not active. */
public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);

    ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action);

    /** Clamped to the camera's range (1x to 4x here). */
    ListenableFuture<Void> setZoomRatio(float ratio);

    /** 0 is the smallest zoom, 1 the largest. */
    ListenableFuture<Void> setLinearZoom(float linearZoom);

    /** The camera was not active, or the request was replaced. */
    final class OperationCanceledException extends Exception {
        public OperationCanceledException(String message) {
            super(message);
        }
    }
}
