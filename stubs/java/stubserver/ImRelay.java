// Stand-in for the app's IM service (accounts from yunxin, message relay, IM log reports), written for running the app on this machine.
package stubserver;

import com.google.gson.JsonObject;
import java.util.*;
import stubserver.AppServer.Reply;
import stubserver.AppServer.Req;

/**
 * The protocol the IM SDK stand-in speaks:
 * POST /im/login {account, token} -> {code: 200 | 302};
 * POST /im/send {from, to, type: text|image, content, displayName, url} -> {code: 200 | 404 unknown target};
 * GET /im/poll?account=A&wait=MS -> [message...] (each with from, to, type, content, displayName, url, time),
 * waiting up to MS (at most 30000) ms while none is queued;
 * POST /im/upload (raw image bytes) -> {url}; POST /im/friend {from, to} -> {code: 200};
 * POST /statics/report/common/form (IM log report, form or JSON) -> {code: 200}.
 */
final class ImRelay {
    private final AppServer s;
    private final Map<String, String> accidByDevice = new HashMap<>(), tokenByAccid = new HashMap<>();
    private final Map<String, List<JsonObject>> queues = new HashMap<>();
    private final Set<String> friends = new HashSet<>();
    private final Map<String, Integer> polls = new HashMap<>();
    private boolean closed;

    ImRelay(AppServer s) {
        this.s = s;
    }

    /** {accid, token} for a device id: the same pair for the same device while the server runs. */
    synchronized String[] account(String deviceId) {
        String accid = accidByDevice.computeIfAbsent(deviceId, d -> "tz" + Api.sha256("im:" + d).substring(0, 16));
        return new String[] {accid, tokenByAccid.computeIfAbsent(accid, k -> AppServer.hex(16))};
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    Reply handle(Req q) {
        if (q.path.equals("/im/poll")) return q.method.equals("GET") ? poll(q) : code(405);
        if (!q.method.equals("POST")) return code(405);
        switch (q.path) {
            case "/im/login": return login(q.str("account"), q.str("token"));
            case "/im/send": return send(q);
            case "/im/upload": {
                if (q.body.length == 0) return code(400);
                JsonObject r = new JsonObject();
                r.addProperty("url", s.keep("im", q.body, "jpg"));
                return Reply.json(r);
            }
            case "/im/friend": return friend(q.str("from"), q.str("to"));
            case "/statics/report/common/form":
                s.count("im_log_report", q.type.replaceFirst(";.*", "") + ", " + q.body.length + " bytes");
                return code(200);
            default: return Reply.notFound();
        }
    }

    private synchronized Reply login(String account, String token) {
        boolean ok = account != null && token != null && token.equals(tokenByAccid.get(account));
        s.count("im/login", account + (ok ? "" : " (refused)"));
        return code(ok ? 200 : 302);
    }

    private synchronized Reply send(Req q) {
        String to = q.str("to");
        if (to == null || !tokenByAccid.containsKey(to)) return code(404);
        JsonObject m = new JsonObject();
        for (String k : new String[] {"from", "to", "type", "content", "displayName", "url"}) {
            m.addProperty(k, q.str(k) == null ? "" : q.str(k));
        }
        m.addProperty("time", System.currentTimeMillis());
        queues.computeIfAbsent(to, k -> new ArrayList<>()).add(m);
        notifyAll();
        return code(200);
    }

    private synchronized Reply poll(Req q) {
        String account = q.query.get("account");
        long wait;
        try {
            wait = Math.max(0, Math.min(30_000, Long.parseLong(q.query.getOrDefault("wait", "0"))));
        } catch (NumberFormatException e) {
            wait = 0;
        }
        long deadline = System.currentTimeMillis() + wait;
        // The newest poll of an account takes its messages: an older one (its client gone) gives way.
        int me = polls.merge(account, 1, Integer::sum);
        notifyAll();
        List<JsonObject> queue;
        while ((queue = queues.get(account)) == null || queue.isEmpty() || polls.get(account) != me) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || closed || polls.get(account) != me) return Reply.json(List.of());
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Reply.json(List.of());
            }
        }
        List<JsonObject> out = new ArrayList<>(queue);
        queue.clear();
        return Reply.json(out);
    }

    private synchronized Reply friend(String from, String to) {
        if (from != null && to != null) friends.add(from + "|" + to);
        return code(200);
    }

    private static Reply code(int code) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        return Reply.json(r);
    }
}
