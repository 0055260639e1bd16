// Stand-in for the NetEase IM SDK's services, written from this app's calls: each request goes to the server stand-in's IM relay.
package com.netease.nimlib.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.netease.nimlib.c_2;
import com.netease.nimlib.k.a_2;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** AuthService, MsgService, MsgServiceObserve and FriendService over the relay. */
public final class RelayServices implements AuthService, MsgService, MsgServiceObserve, FriendService {
    public static final RelayServices INSTANCE = new RelayServices();

    /** Failure code for a request made before any login succeeded. */
    private static final int NOT_LOGGED_IN = 1000;

    private RelayServices() {
    }

    @Override
    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        RelayFuture<LoginInfo> future = new RelayFuture<>();
        Relay.setStatus(StatusCode.LOGINING);
        Relay.REQUESTS.execute(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("account", info.getAccount());
                body.addProperty("token", info.getToken());
                int code = Relay.code(Relay.postJson("im/login", body));
                a_2.write("login " + info.getAccount() + " -> " + code);
                if (code == 200) {
                    c_2.setAccount(info.getAccount());
                    Relay.setStatus(StatusCode.LOGINED);
                    Relay.startPolling(info.getAccount());
                    Relay.reportLoginSuccess();
                    future.success(info);
                } else {
                    Relay.setStatus(code == 302 ? StatusCode.PWD_ERROR : StatusCode.UNLOGIN);
                    Relay.recordError(code, Relay.SERVICE_AUTH, Relay.CMD_LOGIN);
                    future.failed(code);
                }
            } catch (IOException e) {
                int code = Relay.failureCode(e);
                a_2.write("login " + info.getAccount() + " failed " + code + ": " + e);
                Relay.setStatus(StatusCode.NET_BROKEN);
                Relay.recordError(code, Relay.SERVICE_AUTH, Relay.CMD_LOGIN);
                future.failed(code);
            } catch (RuntimeException e) {
                Relay.setStatus(StatusCode.UNLOGIN);
                future.exception(e);
            }
        });
        return future;
    }

    /**
     * The resend flag is ignored here, so a resent message is posted like any new one; in the
     * NetEase SDK the flag marks a repeat of a message whose earlier send failed.
     */
    @Override
    public InvocationFuture<Void> sendMessage(IMMessage msg, boolean resend) {
        RelayFuture<Void> future = new RelayFuture<>();
        Relay.REQUESTS.execute(() -> {
            String from = msg.getFromAccount() != null ? msg.getFromAccount() : c_2.k();
            if (from == null) {
                a_2.write("send refused, not logged in: " + msg);
                future.failed(NOT_LOGGED_IN);
                return;
            }
            byte command = Relay.CMD_SEND;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("from", from);
                body.addProperty("to", msg.getSessionId());
                body.addProperty("content", msg.getContent() == null ? "" : msg.getContent());
                MsgAttachment attachment = msg.getAttachment();
                if (msg.getMsgType() == MsgTypeEnum.image && attachment instanceof ImageAttachment) {
                    ImageAttachment image = (ImageAttachment) attachment;
                    if (image.getUrl() == null || image.getUrl().isEmpty()) {
                        command = Relay.CMD_UPLOAD;
                        File file = new File(image.getPath());
                        byte[] bytes = Files.readAllBytes(file.toPath());
                        JsonElement up = Relay.postBytes("im/upload", bytes, imageType(file.getName()));
                        image.setUrl(up.getAsJsonObject().get("url").getAsString());
                        command = Relay.CMD_SEND;
                    }
                    body.addProperty("type", "image");
                    body.addProperty("displayName", image.getDisplayName() == null ? "" : image.getDisplayName());
                    body.addProperty("url", image.getUrl());
                } else {
                    body.addProperty("type", "text");
                }
                int code = Relay.code(Relay.postJson("im/send", body));
                a_2.write("send " + msg + " -> " + code);
                if (code == 200) {
                    future.success(null);
                } else {
                    Relay.recordError(code, Relay.SERVICE_MSG, command);
                    future.failed(code);
                }
            } catch (IOException e) {
                int code = Relay.failureCode(e);
                a_2.write("send " + msg + " failed " + code + ": " + e);
                Relay.recordError(code, Relay.SERVICE_MSG, command);
                future.failed(code);
            } catch (RuntimeException e) {
                future.exception(e);
            }
        });
        return future;
    }

    private static String imageType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".webp")) {
            return "image/webp";
        }
        return "image/jpeg";
    }

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        Relay.observe(observer, register);
    }

    @Override
    public InvocationFuture<Void> addFriend(AddFriendData data) {
        RelayFuture<Void> future = new RelayFuture<>();
        Relay.REQUESTS.execute(() -> {
            String from = c_2.k();
            if (from == null) {
                future.failed(NOT_LOGGED_IN);
                return;
            }
            try {
                JsonObject body = new JsonObject();
                body.addProperty("from", from);
                // Only the target account is sent: the verify type and the request message that
                // AddFriendData carries in the NetEase SDK are not passed on to the relay.
                body.addProperty("to", data.getAccount());
                int code = Relay.code(Relay.postJson("im/friend", body));
                a_2.write("add friend " + data.getAccount() + " -> " + code);
                if (code == 200) {
                    future.success(null);
                } else {
                    Relay.recordError(code, Relay.SERVICE_FRIEND, Relay.CMD_ADD_FRIEND);
                    future.failed(code);
                }
            } catch (IOException e) {
                int code = Relay.failureCode(e);
                Relay.recordError(code, Relay.SERVICE_FRIEND, Relay.CMD_ADD_FRIEND);
                future.failed(code);
            } catch (RuntimeException e) {
                future.exception(e);
            }
        });
        return future;
    }
}
