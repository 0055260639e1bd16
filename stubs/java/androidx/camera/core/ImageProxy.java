// Stand-in for CameraX's ImageProxy, written from this app's calls.
package androidx.camera.core;

import java.nio.ByteBuffer;

/** One camera frame for ImageAnalysis; the analyzer must close it before the next comes. */
public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    /** android.graphics.ImageFormat.YUV_420_888 here. */
    int getFormat();

    int getWidth();

    int getHeight();

    /** Y, U, V. */
    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
