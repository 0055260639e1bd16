// Stand-in for ShareSDK's PlatformActionListener, written from this app's calls.
package cn.sharesdk.framework;

import java.util.HashMap;

/** Hears how a share went; called on the main thread. */
public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
