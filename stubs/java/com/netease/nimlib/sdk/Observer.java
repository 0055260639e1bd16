// Stand-in for the NetEase IM SDK's Observer, written from this app's calls.
package com.netease.nimlib.sdk;

import java.io.Serializable;

/** Receives events the IM stand-in delivers on the main thread. */
public interface Observer<T> extends Serializable {
    void onEvent(T t);
}
