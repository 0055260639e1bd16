// Stand-in for the NetEase IM SDK's internal HTTP client (the name com/netease/nimlib/d/f/a.java uses), written from its calls.
package com.netease.nimlib.m.a.d;

import android.content.Context;

import com.netease.nimlib.impl.Relay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts in the background. Whatever host a URL names, the request goes to the same path on the
 * server stand-in (system property tuanzi.server), so the IM log report stays on this machine.
 */
public final class b {
    private static final b INSTANCE = new b();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nim-http");
        t.setDaemon(true);
        return t;
    });
    private volatile Context context;

    /** Hears the outcome: response body (or null), HTTP status (0 when none) and the error if any. */
    public interface a {
        void onResponse(String content, int statusCode, Throwable throwable);
    }

    private b() {
    }

    public static b a() {
        return INSTANCE;
    }

    public void a(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public void a(String url, Map<String, String> headers, String body, a listener) {
        a(url, headers, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8), listener);
    }

    public void a(String url, Map<String, String> headers, byte[] body, a listener) {
        executor.execute(() -> {
            String content = null;
            int status = 0;
            Throwable error = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(Relay.onServer(url)).openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(30_000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                if (headers != null) {
                    for (Map.Entry<String, String> h : headers.entrySet()) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                byte[] data = body == null ? new byte[0] : body;
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
                status = conn.getResponseCode();
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (in != null) {
                    try (InputStream s = in) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        int n;
                        while ((n = s.read(chunk)) != -1) {
                            buf.write(chunk, 0, n);
                        }
                        content = buf.toString("UTF-8");
                    }
                }
            } catch (IOException | RuntimeException e) {
                error = e;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            if (listener != null) {
                listener.onResponse(content, status, error);
            }
        });
    }
}
