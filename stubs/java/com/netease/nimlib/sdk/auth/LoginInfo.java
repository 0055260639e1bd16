// Stand-in for the NetEase IM SDK's LoginInfo, written from this app's calls.
package com.netease.nimlib.sdk.auth;

import java.io.Serializable;

/** IM account and token (from the server's yunxin endpoint). */
public class LoginInfo implements Serializable {
    private final String account;
    private final String token;

    public LoginInfo(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "LoginInfo{account=" + account + "}";
    }
}
