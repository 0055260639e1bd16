// Stand-in for the NetEase IM SDK's NIMClient, written from this app's calls.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.c_2;
import com.netease.nimlib.impl.Relay;
import com.netease.nimlib.impl.RelayServices;
import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * Entry point. The services talk to the IM relay of the server stand-in at the system property
 * {@code tuanzi.server} (default http://127.0.0.1:8765/).
 */
public final class NIMClient {
    private NIMClient() {
    }

    /** Keeps the context and options; a non-null loginInfo logs in at once, without a callback. */
    public static void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        c_2.init(context == null ? null : context.getApplicationContext(), options);
        Relay.reset();
        if (loginInfo != null) {
            RelayServices.INSTANCE.login(loginInfo);
        }
    }

    /** AuthService, MsgService, MsgServiceObserve or FriendService. */
    public static <T> T getService(Class<T> clazz) {
        if (clazz.isInstance(RelayServices.INSTANCE)) {
            return clazz.cast(RelayServices.INSTANCE);
        }
        throw new IllegalArgumentException("no such IM service: " + clazz.getName());
    }

    public static StatusCode getStatus() {
        return Relay.status();
    }
}
