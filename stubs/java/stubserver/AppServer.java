// Stand-in for the app's server (API, files, H5 pages, IM relay), written for running the app on this machine (loopback only).
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Serves the app's /api/v1, /dis and /admin calls (Api), the IM relay (ImRelay), files under
 * /files/ (shipped images from the data folder's img/, uploads kept in memory) and the H5 pages
 * under /h5/. Binds 127.0.0.1 only; every link it hands out starts with {@link #base}.
 */
public final class AppServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RNG = new SecureRandom();
    private static final int MAX_BODY = 20 << 20;

    final Path dataDir;
    final String base;
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Integer> stats = new TreeMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    final Api api;
    final ImRelay im;

    private AppServer(int port) throws IOException {
        dataDir = Paths.get(System.getProperty("stubserver.data", "stubs/server-data")).toAbsolutePath().normalize();
        if (!Files.isDirectory(dataDir)) throw new IOException("stubserver data folder not found: " + dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        api = new Api(this);
        im = new ImRelay(this);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static AppServer start(int port) {
        try {
            return new AppServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        im.close();
        http.stop(0);
        pool.shutdownNow();
    }

    /** Recorded reports and statistics: key -> how many times it came in. */
    public synchronized Map<String, Integer> stats() {
        return new TreeMap<>(stats);
    }

    /** The SMS code last sent to this mobile and not yet used, or null. */
    public String smsCode(String mobile) {
        return api.smsCode(mobile);
    }

    public static void main(String[] args) throws InterruptedException {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("[stubserver] listening on " + s.base + " (data: " + s.dataDir + ")");
        Thread.currentThread().join();
    }

    synchronized void count(String key, String detail) {
        stats.merge(key, 1, Integer::sum);
        System.out.println("[stubserver] " + key + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply r;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readNBytes(MAX_BODY + 1);
            if (body.length > MAX_BODY) r = new Reply(413, "text/plain", "too large".getBytes());
            else r = route(new Req(ex, body));
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = Reply.json(Api.fail(500, "stand-in server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    private Reply route(Req q) {
        String p = q.path;
        if (p.startsWith("/api/v1/") || p.startsWith("/dis/") || p.startsWith("/admin/")) return api.handle(q);
        if (p.startsWith("/im/") || p.equals("/statics/report/common/form")) return im.handle(q);
        if (!q.method.equals("GET")) return Reply.notFound();
        if (p.startsWith("/files/img/")) return disk("img", p.substring("/files/img/".length()));
        if (p.startsWith("/files/")) {
            byte[] b = uploads.get(p.substring("/files/".length()));
            if (b == null) return Reply.notFound();
            String ext = imageExt(b);
            return new Reply(200, ext == null ? "application/octet-stream" : "image/" + ext.replace("jpg", "jpeg"), b);
        }
        if (p.startsWith("/h5/")) return disk("h5", p.substring("/h5/".length()));
        return Reply.notFound();
    }

    /** A shipped file from one folder of the data folder; nothing outside that folder. */
    private Reply disk(String folder, String rel) {
        Path dir = dataDir.resolve(folder), f = dir.resolve(rel).normalize();
        if (!f.startsWith(dir) || !Files.isRegularFile(f)) return Reply.notFound();
        String n = f.getFileName().toString();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        try {
            return new Reply(200, type, Files.readAllBytes(f));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps an upload in memory and answers the link it is served back at. */
    String keep(String dir, byte[] data, String ext) {
        String name = dir + "/" + hex(12) + "." + ext;
        uploads.put(name, data);
        return base + "/files/" + name;
    }

    /** Links in the data files are relative (img/...); the app gets them absolute. */
    JsonElement links(JsonElement e) {
        JsonElement c = e.deepCopy();
        if (c.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : c.getAsJsonObject().entrySet()) en.setValue(links(en.getValue()));
        } else if (c.isJsonArray()) {
            for (int i = 0; i < c.getAsJsonArray().size(); i++) c.getAsJsonArray().set(i, links(c.getAsJsonArray().get(i)));
        } else if (c.isJsonPrimitive() && c.getAsJsonPrimitive().isString() && c.getAsString().startsWith("img/")) {
            return new JsonPrimitive(base + "/files/" + c.getAsString());
        }
        return c;
    }

    JsonObject readJson(String name) {
        try {
            return JsonParser.parseString(Files.readString(dataDir.resolve(name))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** "png", "jpg", "gif" or "webp" from the first bytes, else null. */
    static String imageExt(byte[] b) {
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "jpg";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "webp";
        return null;
    }

    /** One request: method, path from the host root, decoded segments, query, headers and body. */
    static final class Req {
        final String method, path, type;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        private final HttpExchange ex;
        private JsonObject json;

        Req(HttpExchange ex, byte[] body) {
            this.ex = ex;
            this.body = body;
            method = ex.getRequestMethod().toUpperCase();
            String raw = ex.getRequestURI().getRawPath();
            int i = raw.indexOf("/api/v1/");
            path = i > 0 ? raw.substring(i) : raw; // login/{way} is relative to the base URL's path
            for (String s : path.split("/")) if (!s.isEmpty()) seg.add(decode(s));
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) for (String kv : rq.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) query.put(decode(kv.substring(0, e)), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
            }
            String t = ex.getRequestHeaders().getFirst("Content-Type");
            type = t == null ? "" : t;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object; an empty object when it is not one. */
        JsonObject json() {
            if (json == null) {
                try {
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    json = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                } catch (RuntimeException e) {
                    json = new JsonObject();
                }
            }
            return json;
        }

        String str(String key) {
            JsonElement e = json().get(key);
            return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
        }

        /** multipart/form-data parts: name -> {filename or null, bytes}. */
        List<Part> parts() {
            List<Part> out = new ArrayList<>();
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!type.startsWith("multipart/") || !m.find()) return out;
            byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2, next = indexOf(body, delim, start);
                if (next < 0) break;
                int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (head > 0 && head < next) {
                    String h = new String(body, start, head - start, StandardCharsets.UTF_8);
                    out.add(new Part(attr(h, "name"), attr(h, "filename"), Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2))));
                }
                pos = next;
            }
            return out;
        }

        private static String attr(String h, String key) {
            Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(h);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    record Part(String name, String filename, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    record Reply(int status, String type, byte[] body) {
        static Reply json(Object o) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }
}
