// Stand-in for CameraX's MeteringPointFactory, written from this app's calls.
package androidx.camera.core;

import android.graphics.PointF;

/** Makes MeteringPoints from coordinates in some space (see SurfaceOrientedMeteringPointFactory). */
public abstract class MeteringPointFactory {
    private static final float DEFAULT_POINT_SIZE = 0.15f;

    /** The point in the image's 0..1 space. */
    protected abstract PointF convertPoint(float x, float y);

    public final MeteringPoint createPoint(float x, float y) {
        PointF p = convertPoint(x, y);
        return new MeteringPoint(p.x, p.y, DEFAULT_POINT_SIZE);
    }

    public static float getDefaultPointSize() {
        return DEFAULT_POINT_SIZE;
    }
}
