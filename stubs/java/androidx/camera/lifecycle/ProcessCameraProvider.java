// Stand-in for CameraX's ProcessCameraProvider (the old camera-lifecycle API this app calls), written from this app's calls.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds use cases to a stand-in camera (one per lifecycle owner) that is open while the owner is
 * started and unbound when it is destroyed. Call on the main thread.
 */
public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;
    private static Context instanceFor;

    private final Map<LifecycleOwner, StandInCamera> cameras = new HashMap<>();

    private ProcessCameraProvider() {
    }

    /** The provider, ready at once (the future is already done). */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ProcessCameraProvider provider;
        synchronized (ProcessCameraProvider.class) {
            if (instance == null || instanceFor != app) {
                instance = new ProcessCameraProvider();
                instanceFor = app;
            }
            provider = instance;
        }
        CameraX.markInitialized(app);
        ResolvableFuture<ProcessCameraProvider> f = ResolvableFuture.create();
        f.set(provider);
        return f;
    }

    /**
     * Unlike CameraX, which throws IllegalStateException when bindToLifecycle is called off the
     * main thread, this stub does not check the thread.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case mediator with destroyed lifecycle.");
        }
        StandInCamera camera = cameras.get(owner);
        if (camera != null && camera.getLensFacing() != selector.getLensFacing()) {
            camera.setActive(false);
            camera.unbindAll();
            cameras.remove(owner);
            camera = null;
        }
        if (camera == null) {
            StandInCamera cam = new StandInCamera(selector.getLensFacing());
            cameras.put(owner, cam);
            camera = cam;
            lifecycle.addObserver(new CameraLifecycle(owner, cam));
        }
        for (UseCase u : useCases) {
            camera.bind(u);
        }
        return camera;
    }

    /** Opens the owner's camera while it is started; unbinds it when the owner is destroyed. */
    private final class CameraLifecycle implements LifecycleEventObserver {
        private final LifecycleOwner owner;
        private final StandInCamera camera;

        CameraLifecycle(LifecycleOwner owner, StandInCamera camera) {
            this.owner = owner;
            this.camera = camera;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (cameras.get(owner) != camera) { // unbound or replaced meanwhile
                source.getLifecycle().removeObserver(this);
                camera.setActive(false);
                return;
            }
            if (event == Lifecycle.Event.ON_START) {
                camera.setActive(true);
            } else if (event == Lifecycle.Event.ON_STOP) {
                camera.setActive(false);
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                camera.setActive(false);
                camera.unbindAll();
                cameras.remove(owner);
                source.getLifecycle().removeObserver(this);
            }
        }
    }

    public void unbindAll() {
        for (StandInCamera cam : cameras.values()) {
            cam.setActive(false);
            cam.unbindAll();
        }
        cameras.clear();
    }
}
