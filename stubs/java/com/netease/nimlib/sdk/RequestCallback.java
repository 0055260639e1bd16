// Stand-in for the NetEase IM SDK's RequestCallback, written from this app's calls.
package com.netease.nimlib.sdk;

/** Outcome of one IM request, called on the main thread. */
public interface RequestCallback<T> {
    void onSuccess(T param);

    /** code: the relay's answer (e.g. 302 wrong token, 404 unknown account) or 408 timeout, 415 network, 500 server. */
    void onFailed(int code);

    void onException(Throwable exception);
}
