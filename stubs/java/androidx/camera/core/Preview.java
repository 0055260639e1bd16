// Stand-in for CameraX's Preview (the old camera-core API this app calls), written from this app's calls.
package androidx.camera.core;

/** Shows the camera's frames through a SurfaceProvider (PreviewView.createSurfaceProvider()). */
public final class Preview extends UseCase {
    /** Takes the preview's SurfaceRequests. */
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private SurfaceProvider surfaceProvider;
    private SurfaceRequest request;

    private Preview() {
    }

    /** Sets (or with null removes) where the frames go; a bound preview asks it at once. */
    public synchronized void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
        StandInCamera cam = boundCamera();
        if (cam != null) {
            request(cam);
        }
    }

    private synchronized void request(StandInCamera cam) {
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (surfaceProvider != null) {
            request = new SurfaceRequest(cam);
            surfaceProvider.onSurfaceRequested(request);
        }
    }

    @Override
    void onAttached(StandInCamera cam) {
        request(cam);
    }

    @Override
    synchronized void onDetached(StandInCamera cam) {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    void onActiveChanged(StandInCamera cam, boolean active) {
        cam.framesChanged();
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
