// Stand-in for the NetEase IM SDK's MsgAttachment, written from this app's calls.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

/** What a non-text message carries. */
public interface MsgAttachment extends Serializable {
}
