// Stand-in for the NetEase IM SDK's request futures, written from this app's calls.
package com.netease.nimlib.impl;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.RequestCallback;

/** Holds a request's outcome until a callback is set, then calls it on the main thread. */
public final class RelayFuture<T> implements InvocationFuture<T> {
    private static final int PENDING = 0, SUCCESS = 1, FAILED = 2, EXCEPTION = 3;

    private RequestCallback<T> callback;
    private int state = PENDING;
    private T value;
    private int code;
    private Throwable error;

    @Override
    public void setCallback(RequestCallback<T> callback) {
        synchronized (this) {
            this.callback = callback;
            if (state == PENDING) {
                return;
            }
        }
        deliver();
    }

    void success(T result) {
        finish(SUCCESS, result, 200, null);
    }

    void failed(int failCode) {
        finish(FAILED, null, failCode, null);
    }

    void exception(Throwable t) {
        finish(EXCEPTION, null, 0, t);
    }

    private void finish(int newState, T result, int failCode, Throwable t) {
        synchronized (this) {
            if (state != PENDING) {
                return;
            }
            state = newState;
            value = result;
            code = failCode;
            error = t;
            if (callback == null) {
                return;
            }
        }
        deliver();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(() -> {
            RequestCallback<T> cb;
            synchronized (this) {
                cb = callback;
                callback = null; // once
            }
            if (cb == null) {
                return;
            }
            switch (state) {
                case SUCCESS:
                    cb.onSuccess(value);
                    break;
                case FAILED:
                    cb.onFailed(code);
                    break;
                default:
                    cb.onException(error);
                    break;
            }
        });
    }
}
