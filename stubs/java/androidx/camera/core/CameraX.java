// Stand-in for CameraX's CameraX (the old camera-core API this app calls), written from this app's calls.
package androidx.camera.core;

import android.content.Context;

/** Whether CameraX was set up (by ProcessCameraProvider.getInstance) for the running application. */
public final class CameraX {
    private static volatile Context initializedFor;

    private CameraX() {
    }

    public static boolean isInitialized() {
        Context app = initializedFor;
        if (app == null) {
            return false;
        }
        Context current = currentApplication();
        return current == null || current == app;
    }

    /** Called by ProcessCameraProvider.getInstance. */
    public static void markInitialized(Context context) {
        initializedFor = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The running application, so a new application (process) starts uninitialized. */
    static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
