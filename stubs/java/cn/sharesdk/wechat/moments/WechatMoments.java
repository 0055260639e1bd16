// Stand-in for ShareSDK's WechatMoments platform, written from this app's calls.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

/** WeChat Moments; its client app: "com.tencent.mm". */
public class WechatMoments extends Platform {
    public static final String NAME = "WechatMoments";

    public WechatMoments() {
        super(NAME);
    }

    @Override
    protected String[] clientPackages() {
        return new String[] {"com.tencent.mm"};
    }
}
