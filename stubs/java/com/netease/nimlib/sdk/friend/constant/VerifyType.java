// Stand-in for the NetEase IM SDK's VerifyType, written from this app's calls.
package com.netease.nimlib.sdk.friend.constant;

/** How a friend request is made; the relay adds friends directly. */
public enum VerifyType {
    DIRECT_ADD
}
