// Stand-in for the NetEase IM SDK's AuthService, written from this app's calls.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.InvocationFuture;

public interface AuthService {
    /** Logs in at the relay (POST /im/login); afterwards received messages are polled. */
    InvocationFuture<LoginInfo> login(LoginInfo info);
}
