// Stand-in for the NetEase IM SDK's MsgService, written from this app's calls.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public interface MsgService {
    /**
     * Sends through the relay (POST /im/send; an image is first uploaded to /im/upload). Messages
     * go out one after another in the order they were sent.
     */
    InvocationFuture<Void> sendMessage(IMMessage msg, boolean resend);
}
