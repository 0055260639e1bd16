// Stand-in for the NetEase IM SDK's MessageBuilder, written from this app's calls.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.c_2;
import com.netease.nimlib.impl.RelayMessage;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

public final class MessageBuilder {
    private MessageBuilder() {
    }

    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        return new RelayMessage(sessionId, sessionType, c_2.k(), MsgTypeEnum.text, text, null,
                System.currentTimeMillis());
    }

    /** The file is uploaded when the message is sent; displayName travels with it. */
    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum sessionType, File file,
                                               String displayName) {
        ImageAttachment attachment = new ImageAttachment();
        attachment.setPath(file.getPath());
        attachment.setDisplayName(displayName);
        return new RelayMessage(sessionId, sessionType, c_2.k(), MsgTypeEnum.image, "", attachment,
                System.currentTimeMillis());
    }
}
