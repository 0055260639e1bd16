// Stand-in for CameraX's PreviewView (the old camera-view API this app calls), written from this app's calls.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.FrameSource;
import androidx.camera.core.Preview;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.SurfaceRequest;
import androidx.core.content.ContextCompat;

/**
 * Shows the frames of the camera whose Preview it serves (createSurfaceProvider()), filling the
 * view around the centre; getBitmap() gives the frame as shown.
 */
public class PreviewView extends FrameLayout {
    /** How the preview is drawn; kept only (there is one way here). */
    public enum ImplementationMode {
        SURFACE_VIEW,
        TEXTURE_VIEW
    }

    private final ImageView display;
    private final Runnable refresh = this::refreshOnMain;
    private ImplementationMode preferredImplementationMode = ImplementationMode.SURFACE_VIEW;
    private volatile SurfaceRequest request;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        display = new ImageView(context);
        display.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(display, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setPreferredImplementationMode(ImplementationMode mode) {
        preferredImplementationMode = mode;
    }

    public ImplementationMode getPreferredImplementationMode() {
        return preferredImplementationMode;
    }

    /** For Preview.setSurfaceProvider: the preview's frames then show here. */
    public Preview.SurfaceProvider createSurfaceProvider() {
        return req -> onMain(() -> show(req));
    }

    private void show(SurfaceRequest req) {
        if (req.isCancelled()) {
            return;
        }
        SurfaceRequest old = request;
        if (old != null && old != req) {
            old.getCamera().removeFrameListener(refresh);
        }
        request = req;
        req.getCamera().addFrameListener(refresh);
        req.addRequestCancellationListener(ContextCompat.getMainExecutor(getContext()), () -> {
            req.getCamera().removeFrameListener(refresh);
            if (request == req) {
                request = null;
                display.setImageBitmap(null);
            }
        });
        refreshOnMain();
    }

    private void refreshOnMain() {
        onMain(() -> {
            SurfaceRequest req = request;
            if (req == null || !req.getCamera().isActive()) {
                display.setImageBitmap(null);
            } else {
                display.setImageBitmap(req.getCamera().currentFrame().toBitmap());
            }
        });
    }

    /** Runs now on the main thread, else posts there (also while the view is not attached). */
    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * The frame as shown, at the view's size (at the frame's own size before layout), or null when
     * no open camera is previewing here. Main thread only, as in CameraX.
     */
    public Bitmap getBitmap() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
        SurfaceRequest req = request;
        if (req == null || !req.getCamera().isActive()) {
            return null;
        }
        FrameSource.Frame frame = req.getCamera().currentFrame();
        int w = getWidth(), h = getHeight();
        return (w > 0 && h > 0 ? frame.fill(w, h) : frame).toBitmap();
    }
}
