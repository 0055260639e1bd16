// Stand-in for ShareSDK's QQ platform, written from this app's calls.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

/** QQ; its client app: "com.tencent.mobileqq". */
public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ() {
        super(NAME);
    }

    @Override
    protected String[] clientPackages() {
        return new String[] {"com.tencent.mobileqq"};
    }
}
