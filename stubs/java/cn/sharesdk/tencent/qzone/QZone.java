// Stand-in for ShareSDK's QZone platform, written from this app's calls.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

/** QZone; its client app: "com.qzone", "com.tencent.mobileqq". */
public class QZone extends Platform {
    public static final String NAME = "QZone";

    public QZone() {
        super(NAME);
    }

    @Override
    protected String[] clientPackages() {
        return new String[] {"com.qzone", "com.tencent.mobileqq"};
    }
}
