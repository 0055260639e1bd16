// Stand-in for the NetEase IM SDK's MsgServiceObserve, written from this app's calls.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public interface MsgServiceObserve {
    /**
     * register true adds, false removes the observer. Each received message is delivered on the
     * main thread as a list of one, in the order the relay queued them.
     */
    void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register);
}
