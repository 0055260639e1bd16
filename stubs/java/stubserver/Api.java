// Stand-in for the app's server (the /api/v1, /dis and /admin calls), written for running the app on this machine.
package stubserver;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.*;
import stubserver.AppServer.Part;
import stubserver.AppServer.Reply;
import stubserver.AppServer.Req;

/**
 * Answers in the shapes of the app's entity classes: {success, error_code, error_message, data}.
 * A reply to a bad token or bad input is still HTTP 200 with success=false, as the app reads it.
 * State (accounts, tokens, SMS codes, collections, counts, orders) lives in memory only.
 */
final class Api {
    private static final long CODE_TTL_MS = 10 * 60_000L;
    private final AppServer s;
    private final JsonObject settings, home, poses, cutout;
    private final Map<String, Account> byMobile = new HashMap<>(), byWechat = new HashMap<>(), byToken = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>(); // mobile -> {code, expiry millis}
    private final Map<String, Set<Integer>> collections = new HashMap<>(); // uuid -> material ids
    private final Map<String, int[]> surplus = new HashMap<>(); // uuid -> {adv_count, surplus_count, wx_share}
    private final Map<String, int[]> daily = new HashMap<>(); // day|uuid -> {photos, faces}
    private final Set<String> knownUsers = new HashSet<>(), orders = new HashSet<>();
    private int accounts;

    private static final class Account {
        final int id;
        String mobile = "", password, nickname, avatar, wechat;
        final Set<String> tokens = new HashSet<>();

        Account(int id) {
            this.id = id;
        }
    }

    Api(AppServer s) {
        this.s = s;
        settings = s.readJson("settings.json");
        home = s.readJson("home.json");
        poses = s.readJson("poses.json");
        cutout = s.readJson("cutout.json");
    }

    synchronized String smsCode(String mobile) {
        String[] c = codes.get(mobile);
        return c == null ? null : c[0];
    }

    synchronized Reply handle(Req q) {
        return Reply.json(route(q));
    }

    private Object route(Req q) {
        List<String> g = q.seg;
        int n = g.size();
        String m = q.method, a = n > 1 ? g.get(1) : "";
        if (g.get(0).equals("dis")) return n == 3 && m.equals("POST") ? dis(q, g.get(1), g.get(2)) : unsupported();
        if (g.get(0).equals("admin")) {
            if (n == 3 && m.equals("GET") && a.equals("update_prompt")) return older(g.get(2), latest()) ? 1 : 0;
            if (n == 3 && m.equals("GET") && a.equals("cross_photo")) return older(g.get(2), str(settings, "cross_photo_min_version")) ? 0 : 1;
            return unsupported();
        }
        if (n < 3) return unsupported();
        String b = n > 3 ? g.get(3) : null, c = n > 4 ? g.get(4) : null;
        switch (m + " " + g.get(2) + "/" + (n - 3)) {
            case "POST message/1": return sms(q, b);
            case "POST login/1": return login(q, b);
            case "POST password/1": return b.equals("reset") ? reset(q) : b.equals("set") ? setPassword(q) : unsupported();
            case "GET refresh/0": return refresh(q);
            case "GET info/0": return info(q);
            case "POST info/1": return b.equals("avatar") ? avatar(q) : unsupported();
            case "POST info/2": return b.equals("nickname") ? nickname(q, c) : unsupported();
            case "POST bind/1": return bind(q, b);
            case "POST unbind/1": return unbind(q, b);
            case "POST logout/0": return logout(q);
            case "POST yunxin/1": {
                String[] im = s.im.account(b);
                return ok(Map.of("accid", im[0], "token", im[1]));
            }
            case "GET version/1": return version(b);
            case "GET update_inquire/2": return (older(c, latest()) ? "1," : "0,") + latest();
            case "GET homepage_activity/0": return ok(s.links(home.get("homepage_activity")));
            case "GET homepage_activity_2/0": return ok(s.links(home.get("homepage_activity_2")));
            case "GET banners/3": return ok(banners(b));
            case "GET material_classification/0": return ok(s.links(poses.get("classes")));
            case "GET material/1": return materials(b);
            case "GET used_material/1": return usedMaterial(b);
            case "GET user_collection/0": case "POST user_collection/0": case "DELETE user_collection/0": return collection(q);
            case "GET cutout_classification/0": return ok(s.links(cutout.get("classes")));
            case "GET cutout_specification/0": return specification(q.query.get("name"));
            case "POST cutout3/0": return cutout3(q);
            case "POST cutout_statistics/0": return cutoutStatistics(q);
            case "POST upload_photo/0": return uploadPhoto(q);
            case "POST users/2": return "daily".equals(b) && "count".equals(c) ? dailyCount(q) : unsupported();
            case "POST newuser/0": return newUser(q);
            case "GET get_surplus/1": return ok(surplusOf(b));
            case "POST add_surplus/0": return addSurplus(q);
            case "POST create_order/0": return createOrder(q);
            case "POST wechatpay_notice/0": return notice(q, "wechatpay_notice");
            case "POST alipay_notice/0": return notice(q, "alipay_notice");
            default: return unsupported();
        }
    }

    // ---- replies

    static Map<String, Object> ok(Object data) {
        Map<String, Object> r = reply(true, 0, "");
        if (data != null) r.put("data", data);
        return r;
    }

    static Map<String, Object> fail(int code, String message) {
        return reply(false, code, message);
    }

    private static Map<String, Object> reply(boolean success, int code, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", success);
        r.put("error_code", code);
        r.put("error_message", message);
        return r;
    }

    private static Map<String, Object> unsupported() {
        return fail(404, "not provided by the stand-in server");
    }

    private static Map<String, Object> badToken() {
        return fail(401, "登录已失效，请重新登录");
    }

    // ---- accounts

    private Account auth(Req q) {
        String h = q.header("Authorization");
        return h == null ? null : byToken.get(h.trim().replaceFirst("(?i)^jwt\\s+", ""));
    }

    private Account newAccount(String mobile) {
        Account a = new Account(++accounts);
        a.mobile = mobile == null ? "" : mobile;
        a.nickname = "团子用户" + (a.mobile.isEmpty() ? String.format("%04d", a.id) : a.mobile.substring(a.mobile.length() - 4));
        if (!a.mobile.isEmpty()) byMobile.put(a.mobile, a);
        return a;
    }

    private Map<String, Object> session(Account a) {
        String token = AppServer.hex(24);
        a.tokens.add(token);
        byToken.put(token, a);
        return ok(Map.of("access_token", token, "has_password", a.password != null));
    }

    private boolean useCode(String mobile, String code) {
        String[] c = mobile == null ? null : codes.get(mobile);
        if (c == null || code == null || Long.parseLong(c[1]) < System.currentTimeMillis() || !c[0].equals(code.trim())) return false;
        codes.remove(mobile);
        return true;
    }

    private Object sms(Req q, String mobile) {
        if (!mobile.matches("1\\d{10}")) return fail(1001, "手机号格式不正确");
        String code = String.format("%06d", AppServer.RNG.nextInt(1_000_000));
        codes.put(mobile, new String[] {code, String.valueOf(System.currentTimeMillis() + CODE_TTL_MS)});
        s.count("sms/" + q.str("key"), "to " + mobile + ": code " + code);
        return ok(null);
    }

    private Object login(Req q, String way) {
        String mobile = q.str("mobile");
        Account a;
        switch (way) {
            case "message":
                if (!useCode(mobile, q.str("code"))) return fail(1002, "验证码错误或已过期");
                a = byMobile.containsKey(mobile) ? byMobile.get(mobile) : newAccount(mobile);
                break;
            case "password":
                a = mobile == null ? null : byMobile.get(mobile);
                String pw = q.str("password");
                if (a == null || a.password == null || pw == null || !a.password.equals(hash(pw))) return fail(1003, "手机号或密码错误");
                break;
            case "wechat":
                String code = q.str("code");
                if (code == null || code.isBlank()) return fail(1004, "微信授权失败");
                String openid = openid(code);
                a = byWechat.get(openid);
                if (a == null) {
                    a = newAccount(null);
                    a.nickname = "微信用户" + openid.substring(3, 7);
                    a.wechat = openid;
                    byWechat.put(openid, a);
                }
                break;
            default:
                return unsupported();
        }
        s.count("login/" + way, "account " + a.id);
        return session(a);
    }

    private Object reset(Req q) {
        String mobile = q.str("mobile"), pw = q.str("password");
        if (pw == null || pw.length() < 6 || pw.length() > 32) return fail(1005, "密码须为6-32位");
        if (!useCode(mobile, q.str("code"))) return fail(1002, "验证码错误或已过期");
        Account a = byMobile.containsKey(mobile) ? byMobile.get(mobile) : newAccount(mobile);
        a.password = hash(pw);
        for (String t : a.tokens) byToken.remove(t);
        a.tokens.clear();
        return ok(null);
    }

    private Object setPassword(Req q) {
        Account a = auth(q);
        if (a == null) return badToken();
        String pw = q.str("password");
        if (pw == null || pw.length() < 6 || pw.length() > 32) return fail(1005, "密码须为6-32位");
        a.password = hash(pw);
        return ok(null);
    }

    private Object refresh(Req q) {
        String t = q.query.getOrDefault("access_token", "").trim().replaceFirst("(?i)^jwt\\s+", "");
        Account a = byToken.remove(t);
        if (a == null) return badToken();
        a.tokens.remove(t);
        return session(a);
    }

    private Object logout(Req q) {
        Account a = auth(q);
        if (a == null) return badToken();
        String t = q.header("Authorization").trim().replaceFirst("(?i)^jwt\\s+", "");
        byToken.remove(t);
        a.tokens.remove(t);
        return ok(null);
    }

    private Object info(Req q) {
        Account a = auth(q);
        if (a == null) return badToken();
        String avatar = a.avatar != null ? a.avatar : s.base + "/files/" + str(settings, "default_avatar");
        return ok(Map.of("user_name", a.nickname, "gender", "", "mobile", a.mobile, "birthday", "", "storage_all", "0",
                "storage_use", "0", "has_eigenvalue", false, "avatar", avatar, "wechat_bind", a.wechat != null));
    }

    private Object avatar(Req q) {
        Account a = auth(q);
        if (a == null) return badToken();
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(q.str("avatar") == null ? "" : q.str("avatar"));
        } catch (IllegalArgumentException e) {
            img = new byte[0];
        }
        String ext = AppServer.imageExt(img);
        if (ext == null) return fail(1006, "头像不是图片");
        a.avatar = s.keep("avatar", img, ext);
        return ok(a.avatar);
    }

    private Object nickname(Req q, String name) {
        Account a = auth(q);
        if (a == null) return badToken();
        name = name.trim();
        if (name.isEmpty() || name.getBytes(java.nio.charset.Charset.forName("GB2312")).length > 24) return fail(1007, "昵称长度不符");
        a.nickname = name;
        return ok(null);
    }

    private Object bind(Req q, String type) {
        Account a = auth(q);
        if (a == null) return badToken();
        String code = q.str("code");
        if (!type.equals("wechat") || code == null || code.isBlank()) return fail(1004, "微信授权失败");
        String openid = openid(code);
        Account other = byWechat.get(openid);
        if (other != null && other != a) return fail(1008, "该微信已绑定其他账号");
        if (a.wechat != null && !a.wechat.equals(openid)) return fail(1009, "账号已绑定其他微信");
        a.wechat = openid;
        byWechat.put(openid, a);
        return ok(null);
    }

    private Object unbind(Req q, String type) {
        Account a = auth(q);
        if (a == null) return badToken();
        if (!type.equals("wechat") || a.wechat == null) return fail(1010, "未绑定微信");
        if (a.mobile.isEmpty()) return fail(1011, "请先绑定手机号");
        byWechat.remove(a.wechat);
        a.wechat = null;
        return ok(null);
    }

    /**
     * A real WeChat login trades the one-time code with WeChat for the openid. Here the openid is
     * derived from the code alone, so any non-blank code is accepted and the same code always maps
     * to the same account: for code "abc", the openid is "wx_" plus the first 20 hex digits of
     * SHA-256 of "openid:abc".
     */
    private static String openid(String wechatCode) {
        return "wx_" + sha256("openid:" + wechatCode.trim()).substring(0, 20);
    }

    private static String hash(String password) {
        return sha256("tuanzi-stub-password:" + password);
    }

    static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- versions and shipped data

    private String latest() {
        return str(settings, "latest_version");
    }

    /** True when version a is lower than b, comparing the numbers in them one by one. */
    static boolean older(String a, String b) {
        String[] x = a.replaceAll("^\\D+", "").split("\\D+"), y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? toLong(x[i]) : 0, r = i < y.length ? toLong(y[i]) : 0;
            if (p != r) return p < r;
        }
        return false;
    }

    private Object version(String v) {
        return ok(Map.of("is_update", older(v, latest()), "version_id", latest(),
                "url", str(settings, "update_url"), "description", str(settings, "update_description")));
    }

    private JsonElement banners(String language) {
        JsonArray out = new JsonArray();
        for (JsonElement e : home.getAsJsonArray("banners")) {
            if (language.equals(str(e.getAsJsonObject(), "language"))) out.add(e);
        }
        return s.links(out);
    }

    private JsonObject material(int id) {
        for (JsonElement e : poses.getAsJsonArray("materials")) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private Object materials(String classId) {
        int id = (int) toLong(classId);
        boolean known = false;
        for (JsonElement top : poses.getAsJsonArray("classes")) {
            for (JsonElement sub : top.getAsJsonObject().getAsJsonArray("secondary_class")) known |= sub.getAsJsonObject().get("id").getAsInt() == id;
        }
        if (!known) return fail(1012, "分类不存在");
        JsonArray out = new JsonArray();
        for (JsonElement e : poses.getAsJsonArray("materials")) if (e.getAsJsonObject().get("class_id").getAsInt() == id) out.add(e);
        return ok(s.links(out));
    }

    private Object usedMaterial(String id) {
        if (material((int) toLong(id)) == null) return fail(1012, "素材不存在");
        s.count("used_material/" + id, null);
        return ok(null);
    }

    private Object collection(Req q) {
        String uuid = q.query.get("uuid");
        if (uuid == null || uuid.isEmpty()) return fail(1013, "缺少uuid");
        Set<Integer> ids = collections.computeIfAbsent(uuid, k -> new LinkedHashSet<>());
        if (q.method.equals("GET")) {
            JsonArray out = new JsonArray();
            for (int id : ids) out.add(material(id));
            return ok(s.links(out));
        }
        JsonObject mat = material((int) toLong(q.query.get("material_id")));
        if (mat == null) return fail(1012, "素材不存在");
        if (q.method.equals("POST")) ids.add(mat.get("id").getAsInt());
        else ids.remove(mat.get("id").getAsInt());
        return ok(null);
    }

    private Object specification(String name) {
        JsonObject specs = cutout.getAsJsonObject("specifications");
        if (name == null || !specs.has(name)) return fail(1014, "模板不存在");
        return ok(s.links(specs.get(name)));
    }

    // ---- uploads, counts and reports

    /** Stand-in for the cut-out service: the "person" handed back is the uploaded image itself. */
    private Object cutout3(Req q) {
        Part file = null;
        String uuid = null;
        for (Part p : q.parts()) {
            if ("file".equals(p.name())) file = p;
            else if ("uuid".equals(p.name())) uuid = p.text();
        }
        String ext = file == null ? null : AppServer.imageExt(file.data());
        s.count("cutout3", "uuid " + uuid + (ext == null ? " (no image)" : ""));
        if (uuid == null || uuid.isEmpty()) return fail(1013, "缺少uuid");
        if (ext == null) return fail(1015, "抠图失败：没有收到图片");
        return ok(s.keep("cut", file.data(), ext));
    }

    /** Takes multipart file parts, a raw image body, or JSON with base64 image fields. */
    private Object uploadPhoto(Req q) {
        List<byte[]> found = new ArrayList<>();
        String uuid = null;
        if (q.type.startsWith("multipart/")) {
            for (Part p : q.parts()) {
                if (p.filename() != null) found.add(p.data());
                else if ("uuid".equals(p.name())) uuid = p.text();
            }
        } else if (AppServer.imageExt(q.body) != null) {
            found.add(q.body);
        } else {
            for (Map.Entry<String, JsonElement> e : q.json().entrySet()) {
                if (!e.getValue().isJsonPrimitive()) continue;
                if (e.getKey().equals("uuid")) uuid = e.getValue().getAsString();
                else try {
                    found.add(Base64.getMimeDecoder().decode(e.getValue().getAsString().replaceFirst("^data:[^,]*,", "")));
                } catch (IllegalArgumentException ignored) {
                    // not base64: not an image field
                }
            }
        }
        List<String> urls = new ArrayList<>();
        for (byte[] img : found) if (AppServer.imageExt(img) != null) urls.add(s.keep("photo", img, AppServer.imageExt(img)));
        s.count("upload_photo", "uuid " + uuid + ", " + urls.size() + " image(s)");
        return urls.isEmpty() ? fail(1015, "没有收到图片") : ok(urls.get(0));
    }

    private Object cutoutStatistics(Req q) {
        String uuid = q.str("uuid"), name = q.str("brief_info_name"), method = q.str("method");
        if (uuid == null || method == null) return fail(1013, "缺少参数");
        s.count("cutout_statistics/" + method + "/" + name, "uuid " + uuid);
        return ok(null);
    }

    private Object dailyCount(Req q) {
        String uuid = q.str("phone_model") != null ? q.str("phone_model") : q.str("uuid");
        if (uuid == null) return fail(1013, "缺少参数");
        String day = LocalDate.now().toString();
        int[] c = daily.computeIfAbsent(day + "|" + uuid, k -> new int[2]);
        c[0]++;
        c[1] += (int) toLong(q.str("face_count"));
        s.count("users/daily/count", uuid + " photos " + c[0] + " faces " + c[1]);
        return ok(Map.of("date", day, "count", c[0], "face_count", c[1]));
    }

    private Object newUser(Req q) {
        String uuid = q.str("uuid");
        if (uuid == null || uuid.isEmpty()) return fail(1013, "缺少uuid");
        boolean isNew = knownUsers.add(uuid);
        s.count("newuser", uuid + (isNew ? " (new)" : " (known)"));
        return ok(Map.of("newuser", isNew));
    }

    /** Startup and similar reports; the startup uuid is base64(androidId + "." + base64(code)). */
    private Object dis(Req q, String type, String code) {
        String who = q.str("uuid");
        try {
            who = new String(Base64.getMimeDecoder().decode(who), StandardCharsets.UTF_8).replaceFirst("\\..*$", "");
        } catch (RuntimeException ignored) {
            // kept as sent
        }
        s.count("dis/" + type + "/" + code, who);
        return ok(null);
    }

    private Map<String, Object> surplusOf(String uuid) {
        int[] c = surplus.computeIfAbsent(uuid, k -> new int[] {0, settings.get("free_surplus").getAsInt(), 0});
        return Map.of("adv_count", c[0], "surplus_count", c[1], "wx_share", c[2]);
    }

    /** {uuid, type}: type "adv" (an ad watched) or "wx_share" (a WeChat share) adds one use. */
    private Object addSurplus(Req q) {
        String uuid = q.str("uuid"), type = q.str("type");
        if (uuid == null || uuid.isEmpty()) return fail(1013, "缺少uuid");
        surplusOf(uuid);
        int[] c = surplus.get(uuid);
        if ("adv".equals(type)) c[0]++;
        else if ("wx_share".equals(type)) c[2]++;
        else return fail(1016, "type 须为 adv 或 wx_share");
        c[1]++;
        s.count("add_surplus/" + type, uuid);
        return ok(surplusOf(uuid));
    }

    /** One reply fits both readers: WeChatBack reads wechatpay_order_string, AliPayBack order_string. */
    private Object createOrder(Req q) {
        String id = "TZ" + System.currentTimeMillis() + AppServer.hex(2);
        orders.add(id);
        s.count("create_order", id + " uuid " + q.str("uuid"));
        // The appid, partnerid and prepayid are fixed or made-up values. The sign is the first 32
        // hex digits of the order id's SHA-256, not a WeChat Pay signature over these fields, so
        // these values cannot drive a real WeChat payment.
        Map<String, Object> wx = Map.of("appid", "stub", "noncestr", AppServer.hex(8), "package_value", "Sign=WXPay", "partnerid", "stub",
                "prepayid", "stub_" + id, "sign", sha256(id).substring(0, 32), "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // The order_string is a plain "stub_order_id=..." text, not a signed Alipay order string.
        return ok(Map.of("order_id", id, "order_string", "stub_order_id=" + id, "wechatpay_order_string", wx));
    }

    /** Billing stand-in: an order is never paid here, so the notice always answers not successful. */
    private Object notice(Req q, String kind) {
        String id = q.str("order_id");
        s.count(kind, id + " uuid " + q.str("uuid"));
        return id != null && orders.contains(id) ? fail(2002, "订单未支付") : fail(2001, "订单不存在");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static long toLong(String v) {
        try {
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
