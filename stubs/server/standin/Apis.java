/*
 * Stand-in, written for this project: the api parts of the server stand-in (see StandIns), for
 * the CMS sites, the 荐片 gateway, the 大师兄 api and the 汕头橄榄台 live api, each answering from
 * its file under stubs/data.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Apis {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern CMS_PATH = Pattern.compile("/cms/([a-z0-9_-]+)/api\\.php/provide/vod/?");
    /** The 荐片 gateway's signing secret, drawn anew at each server start. */
    static volatile String jpSecret;
    /** Shantou resolve tokens: token to {stream, expiry in epoch ms}. */
    private static final Map<String, Object[]> TOKENS = new ConcurrentHashMap<>();

    private Apis() {
    }

    // ---- CMS sites: ?ac=detail with wd (search), ids (detail) or pg alone (home list) ----

    static void cms(HttpExchange ex, String path) throws Exception {
        Matcher m = CMS_PATH.matcher(path);
        if (!m.matches() || !new File(StandIns.STUBS, "data/cms-" + m.group(1) + ".json").isFile()) {
            StandIns.text(ex, 404, "no such site: " + path);
            return;
        }
        JSONObject site = StandIns.data("cms-" + m.group(1) + ".json");
        Map<String, String> q = StandIns.query(ex);
        JSONArray all = site.getJSONArray("list");
        if (q.containsKey("ids")) {
            JSONArray found = new JSONArray();
            for (String id : q.get("ids").split(",")) {
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).optString("vod_id").equals(id.trim())) found.put(all.get(i));
                }
            }
            StandIns.json(ex, 200, cmsPage(found, 1, Math.max(1, found.length())));
            return;
        }
        StandIns.json(ex, 200, cmsPage(matching(all, "vod_name", q.getOrDefault("wd", "")),
                intOf(q.get("pg"), 1), site.optInt("page_size", 2)));
    }

    /** The entries whose field contains the keyword, ignoring case. */
    static JSONArray matching(JSONArray all, String field, String keyword) throws Exception {
        JSONArray hits = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(field).toLowerCase().contains(keyword.trim().toLowerCase())) {
                hits.put(all.get(i));
            }
        }
        return hits;
    }

    /** One page of the items, from 1. */
    static JSONArray page(JSONArray items, int page, int size) throws Exception {
        JSONArray part = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * size; i < items.length() && part.length() < size; i++) {
            part.put(items.get(i));
        }
        return part;
    }

    /** One page of a CMS list answer, with page, pagecount, limit and total. */
    static JSONObject cmsPage(JSONArray items, int page, int size) throws Exception {
        return obj("code", 1, "msg", "数据列表", "page", page,
                "pagecount", (items.length() + size - 1) / size, "limit", String.valueOf(size),
                "total", items.length(), "list", page(items, page, size));
    }

    // ---- 荐片 gateway: init gives secret and time; search and detail must be signed ----

    static void jp(HttpExchange ex, String path) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        if (path.equals("/api/v2/sys/init")) {
            StandIns.json(ex, 200, obj("code", 1, "msg", "success", "data", obj("secret", jpSecret, "time", now)));
            return;
        }
        boolean search = path.equals("/api/v2/search/videoV2");
        if (!search && !path.equals("/api/video/detailv2")) {
            StandIns.text(ex, 404, "no such gateway path: " + path);
            return;
        }
        String v = ex.getRequestHeaders().getFirst("version");
        String ts = ex.getRequestHeaders().getFirst("timestamp");
        String sig = ex.getRequestHeaders().getFirst("signature");
        String refusal = null;
        if (v == null || ts == null || sig == null) refusal = "缺少签名参数";
        else if (!md5(v + ts + jpSecret).equals(sig)) refusal = "签名错误";
        else if (!ts.matches("\\d{1,12}") || Math.abs(now - Long.parseLong(ts)) > 300) refusal = "时间戳已失效";
        if (refusal != null) {
            StandIns.json(ex, 403, obj("code", 403, "msg", refusal, "data", JSONObject.NULL));
            return;
        }
        Map<String, String> q = StandIns.query(ex);
        JSONArray videos = StandIns.data("jp.json").getJSONArray("videos");
        if (search) {
            JSONArray hits = new JSONArray();
            JSONArray found = matching(videos, "title", q.getOrDefault("key", ""));
            for (int i = 0; i < found.length(); i++) {
                JSONObject vid = found.getJSONObject(i);
                hits.put(obj("id", vid.get("id"), "title", vid.get("title"), "thumbnail", vid.get("thumbnail"),
                        "mask", vid.get("mask")));
            }
            StandIns.json(ex, 200, obj("code", 1, "msg", "success",
                    "data", page(hits, intOf(q.get("page"), 1), Math.max(1, intOf(q.get("pageSize"), 20)))));
            return;
        }
        for (int i = 0; i < videos.length(); i++) {
            if (videos.getJSONObject(i).optString("id").equals(q.getOrDefault("id", ""))) {
                StandIns.json(ex, 200, obj("code", 1, "msg", "success", "data", videos.get(i)));
                return;
            }
        }
        StandIns.json(ex, 404, obj("code", 404, "msg", "视频不存在", "data", JSONObject.NULL));
    }

    // ---- 大师兄: search and detail in the CMS list format; parse turns a play code into a URL ----

    static void dsx(HttpExchange ex, String path) throws Exception {
        JSONObject data = StandIns.data("dsx.json");
        Map<String, String> q = StandIns.query(ex);
        JSONArray all = data.getJSONArray("list");
        JSONArray hits = new JSONArray();
        if (path.equals("/api/vod/parse")) {
            String url = data.getJSONObject("codes").optString(q.getOrDefault("url", "").trim());
            if (url.isEmpty()) StandIns.json(ex, 404, obj("code", 404, "url", "", "msg", "无法解析的播放代码"));
            else StandIns.json(ex, 200, obj("code", 200, "url", url, "msg", "ok"));
            return;
        } else if (path.equals("/api/vod/search")) {
            hits = matching(all, "vod_name", q.getOrDefault("wd", ""));
        } else if (path.equals("/api/vod/detail")) {
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optString("vod_id").equals(q.getOrDefault("id", "").trim())) hits.put(all.get(i));
            }
        } else {
            StandIns.text(ex, 404, "no such dsx path: " + path);
            return;
        }
        StandIns.json(ex, 200, cmsPage(hits, 1, Math.max(1, hits.length())));
    }

    // ---- 汕头橄榄台 live: channels, and resolve of a dynamic line's key to a tokenised URL ----

    static void shantou(HttpExchange ex, String path) throws Exception {
        JSONObject data = StandIns.data("shantou.json");
        if (path.equals("/api/live/channels")) {
            StandIns.json(ex, 200, obj("code", 0, "msg", "ok", "data", data.get("channels")));
        } else if (path.equals("/api/live/resolve")) {
            String key = StandIns.query(ex).getOrDefault("key", "");
            String stream = data.getJSONObject("keys").optString(key);
            if (stream.isEmpty()) {
                StandIns.json(ex, 200, obj("code", 404, "msg", "线路不存在: " + key, "data", JSONObject.NULL));
                return;
            }
            long ttl = StandIns.tokenTtlSeconds >= 0 ? StandIns.tokenTtlSeconds : data.getLong("token_ttl");
            String token = hex(16);
            TOKENS.put(token, new Object[] {stream, System.currentTimeMillis() + ttl * 1000});
            String url = StandIns.BASE + "/media/live/" + stream + ".m3u8?token=" + token;
            StandIns.json(ex, 200, obj("code", 0, "msg", "ok", "data", obj("url", url, "expires_in", ttl)));
        } else {
            StandIns.text(ex, 404, "no such shantou path: " + path);
        }
    }

    /** Null when the live stream may be served: it is no resolve target, or the token is live and its own. */
    static String checkToken(String stream, String token) throws Exception {
        JSONObject keys = StandIns.data("shantou.json").getJSONObject("keys");
        boolean tokenised = false;
        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
            tokenised |= keys.getString(it.next()).equals(stream);
        }
        if (!tokenised) return null;
        Object[] t = token == null ? null : TOKENS.get(token);
        if (t == null || !stream.equals(t[0])) return "token 无效";
        return System.currentTimeMillis() >= (Long) t[1] ? "token 已过期" : null;
    }

    // ---- small helpers ----

    static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static int intOf(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(int bytes) {
        byte[] r = new byte[bytes];
        RANDOM.nextBytes(r);
        return hex(r);
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
