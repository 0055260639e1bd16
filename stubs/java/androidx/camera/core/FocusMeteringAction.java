// Stand-in for CameraX's FocusMeteringAction, written from this app's calls.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Where to focus / meter, and whether the camera goes back to auto focus after a while. */
public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 1 << 1;
    public static final int FLAG_AWB = 1 << 2;

    private final List<MeteringPoint> pointsAf;
    private final boolean autoCancel;

    private FocusMeteringAction(Builder b) {
        pointsAf = Collections.unmodifiableList(new ArrayList<>(b.pointsAf));
        autoCancel = b.autoCancel;
    }

    public List<MeteringPoint> getMeteringPointsAf() {
        return pointsAf;
    }

    public boolean isAutoCancelEnabled() {
        return autoCancel;
    }

    public static final class Builder {
        private final List<MeteringPoint> pointsAf = new ArrayList<>();
        private boolean autoCancel = true;

        public Builder(MeteringPoint point, int meteringMode) {
            // CameraX also adds the point for AE and AWB when those flags are set; this stub keeps
            // only AF points.
            if ((meteringMode & FLAG_AF) != 0) {
                pointsAf.add(point);
            }
        }

        public Builder disableAutoCancel() {
            autoCancel = false;
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
