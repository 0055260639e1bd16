// Stand-in for CameraX's ImageAnalysis, written from this app's calls.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Hands the camera's frames (YUV_420_888, see FrameSource) to an Analyzer about ten times a
 * second while the camera is active; a new frame comes only after the last one was closed.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    private static final long FRAME_INTERVAL_MS = 100;
    private static final ScheduledExecutorService TICKS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera-frames");
        t.setDaemon(true);
        return t;
    });

    /** Looks at each frame; must close it. */
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    /**
     * Kept only for the getter: whatever the strategy, this stub never queues frames, unlike
     * CameraX's block-producer mode.
     */
    private final int backpressureStrategy;
    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private volatile boolean imageOpen;
    private ScheduledFuture<?> ticking;

    private ImageAnalysis(int backpressureStrategy) {
        this.backpressureStrategy = backpressureStrategy;
    }

    public int getBackpressureStrategy() {
        return backpressureStrategy;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
        executor = null;
    }

    @Override
    void onAttached(StandInCamera cam) {
        onActiveChanged(cam, cam.isActive());
    }

    @Override
    synchronized void onDetached(StandInCamera cam) {
        stopTicking();
    }

    @Override
    synchronized void onActiveChanged(StandInCamera cam, boolean active) {
        stopTicking();
        if (active) {
            ticking = TICKS.scheduleWithFixedDelay(() -> {
                try {
                    tick(cam);
                } catch (RuntimeException e) { // a failed frame must not end the stream
                    imageOpen = false;
                    Log.w("CameraStandIn", "frame failed", e);
                }
            }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void stopTicking() {
        if (ticking != null) {
            ticking.cancel(false);
            ticking = null;
        }
    }

    private void tick(StandInCamera cam) {
        Analyzer a = analyzer;
        Executor e = executor;
        // A tick while the last frame is still open is dropped, not held, so the analyzer gets the
        // next frame made after its close, up to 100 ms later.
        if (a == null || e == null || imageOpen || boundCamera() != cam || !cam.isActive()) {
            return;
        }
        FrameSource.Frame frame = cam.currentFrame();
        FrameImage image = new FrameImage(frame, System.nanoTime());
        imageOpen = true;
        try {
            e.execute(() -> {
                try {
                    a.analyze(image);
                } catch (RuntimeException ex) {
                    image.close();
                    throw ex;
                }
            });
        } catch (RejectedExecutionException ex) {
            imageOpen = false;
        }
    }

    /** A frame as YUV_420_888 planes (I420 layout: pixel stride 1). */
    private final class FrameImage implements ImageProxy, ImageInfo {
        private final int width, height;
        private final PlaneProxy[] planes;
        private final long timestamp;
        private boolean closed;

        FrameImage(FrameSource.Frame frame, long timestamp) {
            this.width = frame.width;
            this.height = frame.height;
            this.timestamp = timestamp;
            byte[] yuv = frame.yuv420();
            int cw = (width + 1) / 2, ch = (height + 1) / 2;
            int ySize = width * height, cSize = cw * ch;
            planes = new PlaneProxy[] {
                    plane(ByteBuffer.wrap(yuv, 0, ySize).slice(), width),
                    plane(ByteBuffer.wrap(yuv, ySize, cSize).slice(), cw),
                    plane(ByteBuffer.wrap(yuv, ySize + cSize, cSize).slice(), cw)
            };
        }

        private PlaneProxy plane(ByteBuffer buffer, int rowStride) {
            ByteBuffer readOnly = buffer.asReadOnlyBuffer();
            return new PlaneProxy() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    // Always 1 here because the planes are packed I420; CameraX frames can have
                    // chroma planes with a pixel stride of 2.
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return readOnly;
                }
            };
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                imageOpen = false;
            }
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            // Always 0 here; in CameraX this follows the sensor and target rotation.
            return 0;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }

    public static final class Builder {
        private int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;

        public Builder setBackpressureStrategy(int strategy) {
            backpressureStrategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(backpressureStrategy);
        }
    }
}
