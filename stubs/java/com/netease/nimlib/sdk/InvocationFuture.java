// Stand-in for the NetEase IM SDK's InvocationFuture, written from this app's calls.
package com.netease.nimlib.sdk;

/** A request running in the background; its callback is called on the main thread. */
public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
