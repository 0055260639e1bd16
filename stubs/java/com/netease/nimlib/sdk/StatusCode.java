// Stand-in for the NetEase IM SDK's StatusCode, written from this app's calls.
package com.netease.nimlib.sdk;

/** Login state of the IM stand-in. */
public enum StatusCode {
    UNLOGIN(1),
    NET_BROKEN(2),
    LOGINING(3),
    LOGINED(4),
    PWD_ERROR(5);

    private final int value;

    StatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
