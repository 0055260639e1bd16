// Stand-in for ShareSDK's SinaWeibo platform, written from this app's calls.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

/** Sina Weibo; its client app: "com.sina.weibo". */
public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    public SinaWeibo() {
        super(NAME);
    }

    @Override
    protected String[] clientPackages() {
        return new String[] {"com.sina.weibo"};
    }
}
