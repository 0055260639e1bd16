// Stand-in for the NetEase IM SDK's connection to its servers, written from this app's calls: it talks to the IM relay of the server stand-in.
package com.netease.nimlib.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP to the relay at the system property {@code tuanzi.server} (default http://127.0.0.1:8765/):
 * POST /im/login, /im/send, /im/upload, /im/friend and the long poll GET /im/poll, which a
 * background thread runs while logged in, handing each received message to the observers on the
 * main thread.
 */
public final class Relay {
    static final String TAG = "NIM-relay";
    /** Service and command ids in the error records (com.netease.nimlib.d.d.a_2). */
    static final byte SERVICE_AUTH = 2, SERVICE_MSG = 7, SERVICE_FRIEND = 12;
    static final byte CMD_LOGIN = 2, CMD_SEND = 1, CMD_UPLOAD = 3, CMD_POLL = 4, CMD_ADD_FRIEND = 5;

    private static final int POLL_WAIT_MS = 20_000;

    /** Requests run one after another, so messages leave in the order they were sent. */
    static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nim-relay");
        t.setDaemon(true);
        return t;
    });

    private static final List<Observer<List<IMMessage>>> observers = new CopyOnWriteArrayList<>();
    private static volatile StatusCode status = StatusCode.UNLOGIN;
    private static volatile String pollingAccount;
    private static volatile int generation;
    private static volatile HttpURLConnection pollConnection;

    private Relay() {
    }

    /** The server stand-in's base URL, ending in "/". */
    public static String base() {
        String b = System.getProperty("tuanzi.server", "http://127.0.0.1:8765/");
        return b.endsWith("/") ? b : b + "/";
    }

    /** The same path and query on the server stand-in, whatever scheme and host the URL names. */
    public static String onServer(String url) {
        URI u = URI.create(url);
        String path = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath();
        String query = u.getRawQuery() == null ? "" : "?" + u.getRawQuery();
        return base() + path.substring(1) + query;
    }

    public static StatusCode status() {
        return status;
    }

    static void setStatus(StatusCode s) {
        status = s;
    }

    /** Back to the start (NIMClient.init): no account, no polling, no observers. */
    public static void reset() {
        stopPolling();
        observers.clear();
        status = StatusCode.UNLOGIN;
    }

    static void observe(Observer<List<IMMessage>> observer, boolean register) {
        if (observer == null) {
            return;
        }
        if (register) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        } else {
            observers.remove(observer);
        }
    }

    // ---- polling

    static synchronized void startPolling(String account) {
        if (account.equals(pollingAccount)) {
            return;
        }
        stopPolling();
        pollingAccount = account;
        final int gen = generation;
        Thread t = new Thread(() -> pollLoop(account, gen), "nim-relay-poll");
        t.setDaemon(true);
        t.start();
    }

    private static synchronized void stopPolling() {
        generation++;
        pollingAccount = null;
        HttpURLConnection c = pollConnection;
        if (c != null) {
            c.disconnect();
        }
    }

    private static void pollLoop(String account, int gen) {
        long backoff = 500;
        while (gen == generation) {
            try {
                String path = "im/poll?account=" + URLEncoder.encode(account, "UTF-8") + "&wait=" + POLL_WAIT_MS;
                JsonElement reply = request("GET", path, null, null, POLL_WAIT_MS + 10_000, true);
                backoff = 500;
                if (gen == generation) {
                    status = StatusCode.LOGINED;
                }
                if (reply != null && reply.isJsonArray()) {
                    // Fetched messages are handed on even if polling was just stopped, as long as
                    // the same account is still the logged-in one; otherwise they would be lost.
                    if (gen == generation || account.equals(com.netease.nimlib.c_2.k())) {
                        deliver(reply.getAsJsonArray());
                    }
                }
            } catch (IOException e) {
                if (gen != generation) {
                    return;
                }
                status = StatusCode.NET_BROKEN;
                int code = failureCode(e);
                com.netease.nimlib.k.a_2.write("poll failed " + code + ": " + e);
                recordError(code, SERVICE_MSG, CMD_POLL);
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException ie) {
                    return;
                }
                backoff = Math.min(backoff * 2, 5_000);
            } catch (RuntimeException e) {
                Log.w(TAG, "bad poll reply", e);
            }
        }
    }

    private static void deliver(JsonArray array) {
        for (JsonElement e : array) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject o = e.getAsJsonObject();
            String type = str(o, "type");
            IMMessage msg;
            if ("image".equals(type)) {
                ImageAttachment att = new ImageAttachment();
                att.setUrl(str(o, "url"));
                att.setDisplayName(str(o, "displayName"));
                msg = new RelayMessage(str(o, "from"), SessionTypeEnum.P2P, str(o, "from"), MsgTypeEnum.image,
                        str(o, "content"), att, time(o));
            } else {
                msg = new RelayMessage(str(o, "from"), SessionTypeEnum.P2P, str(o, "from"), MsgTypeEnum.text,
                        str(o, "content"), null, time(o));
            }
            com.netease.nimlib.k.a_2.write("received " + msg);
            List<IMMessage> one = Collections.singletonList(msg);
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Observer<List<IMMessage>> observer : observers) {
                    observer.onEvent(one);
                }
            });
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long time(JsonObject o) {
        JsonElement e = o.get("time");
        try {
            return e == null ? System.currentTimeMillis() : e.getAsLong();
        } catch (RuntimeException ex) {
            return System.currentTimeMillis();
        }
    }

    // ---- HTTP

    /** An HTTP status other than 2xx. */
    static final class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /** The IM failure code for an I/O failure: 408 timeout, 500 server error, else 415 network. */
    static int failureCode(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return 408;
        }
        if (e instanceof HttpStatusException) {
            int s = ((HttpStatusException) e).status;
            return s >= 500 ? 500 : s;
        }
        return 415;
    }

    /** Records a failed request in the IM error log (kept only for 408/415/500 with reportImLog). */
    static void recordError(int code, byte service, byte command) {
        try {
            com.netease.nimlib.d.f.a.a().a(new com.netease.nimlib.d.d.a_2((short) code, service, command));
        } catch (RuntimeException e) {
            Log.w(TAG, "IM error record failed", e);
        }
    }

    /** After a successful login: the device-info and error-log report (com.netease.nimlib.d.f.a). */
    static void reportLoginSuccess() {
        try {
            com.netease.nimlib.d.f.a.a().a((short) 200);
        } catch (RuntimeException e) {
            Log.w(TAG, "IM log report failed", e);
        }
    }

    /** The "code" of a relay reply ({"code": n}), or the HTTP status when there is none. */
    static int code(JsonElement reply) {
        if (reply != null && reply.isJsonObject() && reply.getAsJsonObject().has("code")) {
            return reply.getAsJsonObject().get("code").getAsInt();
        }
        return 200;
    }

    static JsonElement postJson(String path, JsonObject body) throws IOException {
        return request("POST", path, body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8", 15_000, false);
    }

    static JsonElement postBytes(String path, byte[] body, String type) throws IOException {
        return request("POST", path, body, type, 30_000, false);
    }

    private static JsonElement request(String method, String path, byte[] body, String type, int readTimeout,
                                       boolean poll) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(base() + path).openConnection();
        if (poll) {
            pollConnection = conn;
        }
        try {
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                if (type != null) {
                    conn.setRequestProperty("Content-Type", type);
                }
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new HttpStatusException(status);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buf.write(chunk, 0, n);
                }
                String text = buf.toString("UTF-8");
                return text.isEmpty() ? null : JsonParser.parseString(text);
            }
        } finally {
            if (poll) {
                pollConnection = null;
            }
            conn.disconnect();
        }
    }
}
