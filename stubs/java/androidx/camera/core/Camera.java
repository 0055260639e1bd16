// Stand-in for CameraX's Camera, written from this app's calls.
package androidx.camera.core;

/** A bound camera (see StandInCamera). */
public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
