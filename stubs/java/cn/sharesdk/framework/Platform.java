// Stand-in for ShareSDK's Platform, written from this app's calls.
package cn.sharesdk.framework;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * A share target. No share SDK runs here: a platform is valid when its client app is installed,
 * and share() hands the content to that app, or else to the system share chooser, with
 * Intent.ACTION_SEND; the listener hears onComplete once it is handed on, onError when nothing
 * can take it.
 */
public abstract class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;
    /** The action reported to the listener for share(). */
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener platformActionListener;

    protected Platform(String name) {
        this.name = name;
    }

    /** Package names of the platform's client apps. */
    protected abstract String[] clientPackages();

    public String getName() {
        return name;
    }

    public PlatformActionListener getPlatformActionListener() {
        return platformActionListener;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.platformActionListener = listener;
    }

    /** Whether one of the platform's client apps is installed. */
    public boolean isClientValid() {
        Context context = appContext();
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        for (String pkg : clientPackages()) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed
            }
        }
        return false;
    }

    /**
     * This stub never reads imageUrl and never calls onCancel, so an image given only by URL is
     * not shared, and a user who backs out of the target app still counts as complete; ShareSDK
     * itself can share an image from its URL and reports a cancel through onCancel.
     */
    public void share(ShareParams sp) {
        Context context = appContext();
        if (context == null) {
            report(null, new IllegalStateException("no application context"));
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        String text = sp.getText();
        if (sp.getShareType() == SHARE_IMAGE || (sp.getShareType() == 0 && sp.getImagePath() != null)) {
            String path = sp.getImagePath();
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile()) {
                report(null, new FileNotFoundException("no image to share: " + path));
                return;
            }
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, uriFor(context, file));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // SHARE_WEBPAGE gets no link card here: the first non-empty one of url, titleUrl and
            // site is added to the text on a new line, so text "Hi" with url "u" sends "Hi\nu",
            // and with no text it sends "u" alone.
            String link = first(sp.getUrl(), sp.getTitleUrl(), sp.getSite());
            send.setType("text/plain");
            if (link != null) {
                text = text == null || text.isEmpty() ? link : text + "\n" + link;
            }
        }
        if (sp.getTitle() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, sp.getTitle());
        }
        if (text != null) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }

        PackageManager pm = context.getPackageManager();
        Intent target = null;
        for (String pkg : clientPackages()) {
            Intent direct = new Intent(send).setPackage(pkg);
            if (!pm.queryIntentActivities(direct, 0).isEmpty()) {
                target = direct;
                break;
            }
        }
        if (target == null) {
            if (pm.queryIntentActivities(send, 0).isEmpty()) {
                report(null, new ActivityNotFoundException("no app takes " + send));
                return;
            }
            target = Intent.createChooser(send, sp.getTitle());
        }
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(target);
        } catch (RuntimeException e) {
            report(null, e);
            return;
        }
        // Complete here means only that startActivity returned, and the result map is always
        // empty, where ShareSDK reports the platform's own result.
        report(new HashMap<>(), null);
    }

    private void report(HashMap<String, Object> res, Throwable error) {
        PlatformActionListener listener = platformActionListener;
        if (listener == null) {
            return;
        }
        Runnable call = () -> {
            if (error == null) {
                listener.onComplete(this, ACTION_SHARE, res);
            } else {
                listener.onError(this, ACTION_SHARE, error);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }

    /** A content: Uri from the app's FileProvider (<package>.fileprovider) when it covers the file, else file:. */
    private static Uri uriFor(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (RuntimeException e) {
            return Uri.fromFile(file);
        }
    }

    private static String first(String... values) {
        for (String v : values) {
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    /** The running application (ShareSDK needs no init call from the app). */
    static Context appContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** What to share. */
    public static class ShareParams {
        private String text;
        private String title;
        private String titleUrl;
        private String url;
        private String site;
        private String imageUrl;
        private String imagePath;
        private int shareType;

        public ShareParams() {
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getSite() {
            return site;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public int getShareType() {
            return shareType;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
