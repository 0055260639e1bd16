// Stand-in for the camera device, written for this app's camera calls: frames come from an image file.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The picture the stand-in camera sees: the image file named by the system property
 * {@code tuanzi.camera.image}, read again when the property or the file changes; without it (or
 * when it cannot be read) a 480x640 frame made here: a blue-grey background, RGB (100, 150, 200),
 * with two skin-toned discs, RGB (220, 150, 120), 116 px across, side by side.
 */
public final class FrameSource {
    public static final String PROPERTY = "tuanzi.camera.image";
    private static final String TAG = "CameraStandIn";

    private static String loadedPath;
    private static long loadedModified;
    private static Frame loaded;

    private FrameSource() {
    }

    /** An upright ARGB frame. */
    public static final class Frame {
        public final int width;
        public final int height;
        final int[] argb;
        private byte[] yuv;

        Frame(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }

        /** A new mutable bitmap of the frame. */
        public Bitmap toBitmap() {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.setPixels(argb, 0, width, 0, 0, width, height);
            return b;
        }

        /** The frame cropped to the aspect of w x h around its centre and scaled to w x h (nearest pixel). */
        public Frame fill(int w, int h) {
            if (w == width && h == height) {
                return this;
            }
            float scale = Math.max((float) w / width, (float) h / height);
            float srcW = w / scale, srcH = h / scale;
            float x0 = (width - srcW) / 2f, y0 = (height - srcH) / 2f;
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++) {
                int sy = Math.min(height - 1, (int) (y0 + (y + 0.5f) / scale));
                for (int x = 0; x < w; x++) {
                    int sx = Math.min(width - 1, (int) (x0 + (x + 0.5f) / scale));
                    out[y * w + x] = argb[sy * width + sx];
                }
            }
            return new Frame(w, h, out);
        }

        /** The centre 1/zoom of the frame, scaled back to the frame's size. */
        Frame zoom(float zoom) {
            if (zoom <= 1f) {
                return this;
            }
            int cw = Math.max(1, Math.round(width / zoom)), ch = Math.max(1, Math.round(height / zoom));
            int x0 = (width - cw) / 2, y0 = (height - ch) / 2;
            int[] out = new int[width * height];
            for (int y = 0; y < height; y++) {
                int sy = y0 + Math.min(ch - 1, y * ch / height);
                for (int x = 0; x < width; x++) {
                    int sx = x0 + Math.min(cw - 1, x * cw / width);
                    out[y * width + x] = argb[sy * width + sx];
                }
            }
            return new Frame(width, height, out);
        }

        /** I420 (Y plane, then U, then V at half size, BT.601 full range), made once. */
        synchronized byte[] yuv420() {
            if (yuv != null) {
                return yuv;
            }
            int cw = (width + 1) / 2, ch = (height + 1) / 2;
            byte[] out = new byte[width * height + 2 * cw * ch];
            int uOff = width * height, vOff = uOff + cw * ch;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = argb[y * width + x];
                    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    out[y * width + x] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
                    if ((x & 1) == 0 && (y & 1) == 0) {
                        int i = (y / 2) * cw + x / 2;
                        out[uOff + i] = (byte) clamp(Math.round(-0.168736f * r - 0.331264f * g + 0.5f * b + 128));
                        out[vOff + i] = (byte) clamp(Math.round(0.5f * r - 0.418688f * g - 0.081312f * b + 128));
                    }
                }
            }
            yuv = out;
            return out;
        }

        private static int clamp(int v) {
            return v < 0 ? 0 : Math.min(255, v);
        }
    }

    /** The current picture. */
    public static synchronized Frame base() {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.isEmpty()) {
            if (loaded == null || loadedPath != null) {
                loaded = generated();
                loadedPath = null;
            }
            return loaded;
        }
        File file = new File(path);
        if (loaded != null && path.equals(loadedPath) && file.lastModified() == loadedModified) {
            return loaded;
        }
        Frame f = decode(file);
        loaded = f != null ? f : generated();
        loadedPath = path;
        loadedModified = file.lastModified();
        return loaded;
    }

    private static Frame decode(File file) {
        if (!file.isFile()) {
            Log.w(TAG, PROPERTY + ": no such file " + file + ", using the generated frame");
            return null;
        }
        Bitmap b;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, PROPERTY + ": cannot read " + file + ", using the generated frame", e);
            return null;
        }
        if (b == null || b.getWidth() <= 0 || b.getHeight() <= 0) {
            Log.w(TAG, PROPERTY + ": not an image " + file + ", using the generated frame");
            return null;
        }
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new Frame(b.getWidth(), b.getHeight(), px);
    }

    /** The default picture, drawn pixel by pixel. */
    private static Frame generated() {
        int w = 480, h = 640;
        int background = 0xff000000 | (100 << 16) | (150 << 8) | 200;
        int skin = 0xff000000 | (220 << 16) | (150 << 8) | 120;
        int[] px = new int[w * h];
        float r = 58f;
        float[][] centres = {{w * 0.3f, h * 0.42f}, {w * 0.7f, h * 0.42f}};
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = background;
                for (float[] ctr : centres) {
                    float dx = x + 0.5f - ctr[0], dy = y + 0.5f - ctr[1];
                    if (dx * dx + dy * dy <= r * r) {
                        c = skin;
                    }
                }
                px[y * w + x] = c;
            }
        }
        return new Frame(w, h, px);
    }
}
