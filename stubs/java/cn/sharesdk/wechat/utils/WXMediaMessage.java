// Stand-in for ShareSDK's WXMediaMessage, written from this app's calls.
package cn.sharesdk.wechat.utils;

/** A message WeChat hands to the app (see WechatHandlerActivity). */
public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** What the message carries. */
    public interface IMediaObject {
    }
}
