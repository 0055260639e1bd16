// Stand-in for a CameraX camera (Camera, CameraControl, CameraInfo), written from this app's calls; there is no camera device.
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;

import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A camera bound by ProcessCameraProvider. Its frames come from FrameSource (zoomed when zoom is
 * set); torch, focus and zoom requests are kept and can be read back: {@link #current()} is the
 * camera bound last.
 */
public final class StandInCamera implements Camera, CameraControl, CameraInfo {
    /**
     * Fixed range for every lens, where CameraX reads each device's own zoom limits.
     */
    public static final float MIN_ZOOM = 1f;
    public static final float MAX_ZOOM = 4f;

    private static volatile StandInCamera current;

    private final int lensFacing;
    private final List<UseCase> useCases = new ArrayList<>();
    private final List<Runnable> frameListeners = new CopyOnWriteArrayList<>();
    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>();
    private volatile boolean active;
    private volatile boolean torchOn;
    private volatile float zoomRatio = MIN_ZOOM;
    private volatile FocusMeteringAction lastFocus;
    private volatile int focusCount;
    private FrameSource.Frame zoomedFrom;
    private FrameSource.Frame zoomed;
    private float zoomedAt;

    public StandInCamera(int lensFacing) {
        this.lensFacing = lensFacing;
        publishZoom();
        current = this;
    }

    /** The camera bound last, or null. */
    public static StandInCamera current() {
        return current;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    /** Open: its lifecycle owner is started. */
    public boolean isActive() {
        return active;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    /** The last focus request, or null. */
    public FocusMeteringAction getLastFocusMeteringAction() {
        return lastFocus;
    }

    /** How many focus requests came while active. */
    public int getFocusCount() {
        return focusCount;
    }

    /** The current picture as the sensor sees it (zoom applied). */
    public synchronized FrameSource.Frame currentFrame() {
        FrameSource.Frame base = FrameSource.base();
        if (zoomed == null || zoomedFrom != base || zoomedAt != zoomRatio) {
            zoomedFrom = base;
            zoomedAt = zoomRatio;
            zoomed = base.zoom(zoomRatio);
        }
        return zoomed;
    }

    // ---- binding (ProcessCameraProvider)

    public synchronized void bind(UseCase useCase) {
        if (useCase == null || useCases.contains(useCase)) {
            return;
        }
        if (useCase.boundCamera() != null) {
            throw new IllegalStateException("Use case " + useCase + " already bound to another camera");
        }
        useCases.add(useCase);
        useCase.attach(this);
        current = this;
    }

    public synchronized void unbindAll() {
        for (UseCase u : useCases) {
            u.detach();
        }
        useCases.clear();
    }

    public synchronized void setActive(boolean isActive) {
        if (active == isActive) {
            return;
        }
        active = isActive;
        if (!isActive) {
            torchOn = false; // the torch goes out with the camera
        }
        for (UseCase u : useCases) {
            u.onActiveChanged(this, isActive);
        }
    }

    /** Preview views that show this camera hear when the picture changes. */
    public void addFrameListener(Runnable listener) {
        frameListeners.add(listener);
    }

    public void removeFrameListener(Runnable listener) {
        frameListeners.remove(listener);
    }

    void framesChanged() {
        for (Runnable r : frameListeners) {
            r.run();
        }
    }

    // ---- Camera

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    // ---- CameraControl

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        ResolvableFuture<Void> f = ResolvableFuture.create();
        if (!active) {
            f.setException(new OperationCanceledException("Camera is not active."));
            return f;
        }
        // Succeeds whenever active; CameraX also fails the request on a camera without a flash
        // unit.
        torchOn = torch;
        f.set(null);
        return f;
    }

    @Override
    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        ResolvableFuture<FocusMeteringResult> f = ResolvableFuture.create();
        if (!active) {
            f.setException(new OperationCanceledException("Camera is not active."));
            return f;
        }
        lastFocus = action;
        focusCount++;
        // Resolves at once, and success here only means the action held AF points, not that a lens
        // focused, which in CameraX depends on the device.
        f.set(new FocusMeteringResult(!action.getMeteringPointsAf().isEmpty()));
        return f;
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        ResolvableFuture<Void> f = ResolvableFuture.create();
        if (!active) {
            f.setException(new OperationCanceledException("Camera is not active."));
            return f;
        }
        // CameraX fails the future with IllegalArgumentException for a ratio outside its range;
        // this stub clamps instead, so 6 becomes 4 and 0.5 becomes 1.
        zoomRatio = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, ratio));
        publishZoom();
        framesChanged();
        f.set(null);
        return f;
    }

    @Override
    public ListenableFuture<Void> setLinearZoom(float linearZoom) {
        // Clamped likewise, where CameraX fails on values outside 0 to 1; 0.5 maps to 1 + 0.5 × 3
        // = 2.5x.
        float l = Math.max(0f, Math.min(1f, linearZoom));
        return setZoomRatio(MIN_ZOOM + l * (MAX_ZOOM - MIN_ZOOM));
    }

    // ---- CameraInfo

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    private void publishZoom() {
        float ratio = zoomRatio;
        ZoomState state = new ZoomState() {
            @Override
            public float getZoomRatio() {
                return ratio;
            }

            @Override
            public float getMaxZoomRatio() {
                return MAX_ZOOM;
            }

            @Override
            public float getMinZoomRatio() {
                return MIN_ZOOM;
            }

            @Override
            public float getLinearZoom() {
                return (ratio - MIN_ZOOM) / (MAX_ZOOM - MIN_ZOOM);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            zoomState.setValue(state);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> zoomState.setValue(state));
        }
    }
}
