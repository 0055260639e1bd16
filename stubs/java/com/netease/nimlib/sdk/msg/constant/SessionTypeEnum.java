// Stand-in for the NetEase IM SDK's SessionTypeEnum, written from this app's calls.
package com.netease.nimlib.sdk.msg.constant;

/** Only one-to-one sessions are relayed. */
public enum SessionTypeEnum {
    P2P
}
