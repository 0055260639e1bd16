// Stand-in for CameraX's ImageInfo, written from this app's calls.
package androidx.camera.core;

public interface ImageInfo {
    /** How far the image must be turned clockwise to stand upright (0 here: the frames are upright). */
    int getRotationDegrees();

    /** When the frame was made, System.nanoTime(). */
    long getTimestamp();
}
