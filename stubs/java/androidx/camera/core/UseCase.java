// Stand-in for CameraX's UseCase, written from this app's calls.
package androidx.camera.core;

/** Something a camera is bound for (Preview, ImageAnalysis). */
public abstract class UseCase {
    private volatile StandInCamera camera;

    UseCase() {
    }

    StandInCamera boundCamera() {
        return camera;
    }

    void attach(StandInCamera cam) {
        camera = cam;
        onAttached(cam);
    }

    void detach() {
        StandInCamera cam = camera;
        camera = null;
        if (cam != null) {
            onDetached(cam);
        }
    }

    abstract void onAttached(StandInCamera cam);

    abstract void onDetached(StandInCamera cam);

    /** The camera opened (lifecycle started) or closed (stopped). */
    abstract void onActiveChanged(StandInCamera cam, boolean active);
}
