// Stand-in for the NetEase IM SDK's ImageAttachment, written from this app's calls.
package com.netease.nimlib.sdk.msg.attachment;

/**
 * An image: the sender has the local path; after upload (POST /im/upload) and on the receiving
 * side the url points at the server stand-in's copy.
 */
public class ImageAttachment implements MsgAttachment {
    private String path;
    private String url;
    private String displayName;

    public ImageAttachment() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
