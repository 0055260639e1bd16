// Stand-in for the NetEase IM SDK's MsgTypeEnum, written from this app's calls.
package com.netease.nimlib.sdk.msg.constant;

/** Message kinds the relay carries ("text" and "image" on the wire). */
public enum MsgTypeEnum {
    text,
    image
}
