// Stand-in for the NetEase IM SDK's IMMessage, written from this app's calls.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

/** One message, built by MessageBuilder or received from the relay. */
public interface IMMessage extends Serializable {
    /** The other party's account. */
    String getSessionId();

    SessionTypeEnum getSessionType();

    String getFromAccount();

    MsgTypeEnum getMsgType();

    String getContent();

    /** ImageAttachment for image messages, null for text. */
    MsgAttachment getAttachment();

    /** Milliseconds since the epoch. */
    long getTime();
}
