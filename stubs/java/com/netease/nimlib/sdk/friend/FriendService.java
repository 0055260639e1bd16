// Stand-in for the NetEase IM SDK's FriendService, written from this app's calls.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.friend.model.AddFriendData;

public interface FriendService {
    /** POST /im/friend {from, to}. */
    InvocationFuture<Void> addFriend(AddFriendData data);
}
