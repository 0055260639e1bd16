// Stand-in for CameraX's CameraInfoUnavailableException, written from this app's calls.
package androidx.camera.core;

/** The camera's information could not be had. */
public class CameraInfoUnavailableException extends Exception {
    public CameraInfoUnavailableException(String message) {
        super(message);
    }

    public CameraInfoUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
