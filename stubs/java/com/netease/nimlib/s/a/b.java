// Stand-in for the NetEase IM SDK's internal storage types (the name com/netease/nimlib/d/f/a.java uses), written from its calls.
package com.netease.nimlib.s.a;

/** Kinds of SDK storage folders. */
public enum b {
    TYPE_LOG("log");

    final String folder;

    b(String folder) {
        this.folder = folder;
    }
}
