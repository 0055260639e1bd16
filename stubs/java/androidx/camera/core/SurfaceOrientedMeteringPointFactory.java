// Stand-in for CameraX's SurfaceOrientedMeteringPointFactory, written from this app's calls.
package androidx.camera.core;

import android.graphics.PointF;

/** Points given in a width x height space (e.g. the preview view's pixels). */
public class SurfaceOrientedMeteringPointFactory extends MeteringPointFactory {
    private final float width;
    private final float height;

    public SurfaceOrientedMeteringPointFactory(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected PointF convertPoint(float x, float y) {
        return new PointF(x / width, y / height);
    }
}
