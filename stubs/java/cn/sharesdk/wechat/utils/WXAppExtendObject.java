// Stand-in for ShareSDK's WXAppExtendObject, written from this app's calls.
package cn.sharesdk.wechat.utils;

/** App data in a WeChat message: extra info and a file (path or bytes). */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
    public String filePath;
    public byte[] fileData;

    public WXAppExtendObject() {
    }

    public WXAppExtendObject(String extInfo, String filePath) {
        this.extInfo = extInfo;
        this.filePath = filePath;
    }
}
