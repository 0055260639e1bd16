// Stand-in for CameraX's MeteringPoint, written from this app's calls.
package androidx.camera.core;

/** A point on the camera image, x and y from 0 to 1, with its area's size (a fraction of the image). */
public class MeteringPoint {
    private final float x;
    private final float y;
    private final float size;

    MeteringPoint(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "MeteringPoint(" + x + ", " + y + ", size " + size + ")";
    }
}
