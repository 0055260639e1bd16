// Stand-in for ShareSDK's Wechat platform, written from this app's calls.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

/** WeChat (friends); its client app: "com.tencent.mm". */
public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME);
    }

    @Override
    protected String[] clientPackages() {
        return new String[] {"com.tencent.mm"};
    }
}
