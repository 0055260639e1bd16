// Stand-in for ShareSDK's ShareSDK entry point, written from this app's calls.
package cn.sharesdk.framework;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public final class ShareSDK {
    private ShareSDK() {
    }

    /**
     * The platform of that name (QQ, QZone, SinaWeibo, Wechat, WechatMoments). Any other name gets
     * a platform without a client app, so it is never valid. Each call gives a new platform, so a
     * listener set by one screen does not stay for the next.
     */
    public static Platform getPlatform(String name) {
        if (QQ.NAME.equals(name)) {
            return new QQ();
        } else if (QZone.NAME.equals(name)) {
            return new QZone();
        } else if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo();
        } else if (Wechat.NAME.equals(name)) {
            return new Wechat();
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments();
        }
        return new Platform(name == null ? "" : name) {
            @Override
            protected String[] clientPackages() {
                return new String[0];
            }
        };
    }
}
