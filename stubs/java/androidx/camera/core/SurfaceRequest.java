// Stand-in for CameraX's SurfaceRequest, written from this app's calls.
package androidx.camera.core;

import android.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** A bound Preview asking its SurfaceProvider (a PreviewView) to show the camera's frames. */
public final class SurfaceRequest {
    private final StandInCamera camera;
    private final List<Runnable> cancelListeners = new ArrayList<>();
    private boolean cancelled;

    SurfaceRequest(StandInCamera camera) {
        this.camera = camera;
    }

    public Size getResolution() {
        FrameSource.Frame f = camera.currentFrame();
        return new Size(f.width, f.height);
    }

    /** The camera whose frames are to be shown (stand-in: there is no real surface). */
    public StandInCamera getCamera() {
        return camera;
    }

    /** Called once the preview is unbound or given another provider. */
    public void addRequestCancellationListener(Executor executor, Runnable listener) {
        boolean now;
        synchronized (this) {
            now = cancelled;
            if (!now) {
                cancelListeners.add(() -> executor.execute(listener));
            }
        }
        if (now) {
            executor.execute(listener);
        }
    }

    void cancel() {
        List<Runnable> listeners;
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            listeners = new ArrayList<>(cancelListeners);
            cancelListeners.clear();
        }
        for (Runnable r : listeners) {
            r.run();
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }
}
