/*
 * Finds a working gateway for a signed video API, then runs search and detail lookups against it
 * and maps the JSON into VodItem, PlayGroup and Episode objects. ensureInitialized fills the
 * shared base URL, secret and server clock offset. It uses a configured http(s) site api when that
 * answers, and otherwise probes candidates gathered from a DNS TXT lookup, a fixed domain list and
 * date-derived domains. generateAuthHeaders then signs each request from that state. Both lookups
 * force discovery again and retry once when their first request throws. The public search and
 * getDetail calls run on a new thread and post the result or the error to the callback on the main
 * thread.
 */
package com.cybetix.immovie.legacy.source;

import com.cybetix.immovie.legacy.model.Episode;
import com.cybetix.immovie.legacy.model.PlayGroup;
import com.cybetix.immovie.legacy.model.VodItem;
import com.cybetix.immovie.legacy.model.VodSite;
import com.cybetix.immovie.legacy.net.ApiClient;
import com.cybetix.immovie.legacy.util.LogHelper;
import com.cybetix.immovie.legacy.util.ThreadHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jianpian (荐片) movie source provider with signed requests and dynamic domain fallback.
 */
public class JpSourceService {
    private static final String TAG = "JpSourceService";

    /**
     * Receives a lookup's outcome: search and getDetail call exactly one of these per call, on the
     * main thread, and skip it when the callback is null.
     */
    public interface Callback<T> {
        void onSuccess(T data);
        void onError(Exception e);
    }

    /**
     * Probed after any domains the DNS TXT lookup returned, skipping ones already found there.
     */
    private static final List<String> FALLBACK_DOMAINS = Arrays.asList(
        "hzhnl.com", "cqxkn.com", "hzlfm.com", "cqlzn.com", "zxfmj.com", "whfft.com", "hzkfr.com", "japi.zxfmj.com"
    );

    /**
     * Each salt is appended to the local date and hashed by generateDailyDomains, giving one extra
     * candidate domain per salt per calendar day.
     */
    private static final List<String> DAILY_SALTS = Arrays.asList(
        "JPQrpjbecpwX", "JP!o^rWD9eZQ", "JPjEx2EPKGoe", "JPUMqC2zwm7Q", "JPWmLQZndRhi"
    );

    /**
     * Gateway root chosen by probeGateway and the prefix of every request URL; it is null until a
     * probe succeeds.
     */
    private String mBaseUrl;
    /**
     * Secret returned by the gateway's init call and mixed into every request signature.
     */
    private String mSecret;
    /**
     * Set only when a probe reports a positive time; otherwise it keeps its previous value.
     */
    private int mServerTimeDelta = 0; // difference between server timestamp and system timestamp in seconds

    private static JpSourceService sInstance;

    private static final String VERSION = "610";
    /**
     * Built lazily from the shared ApiClient client with 2.5-second connect and read timeouts, so
     * an unreachable candidate is given up quickly.
     */
    private static OkHttpClient sProbeClient;

    private synchronized static OkHttpClient getProbeClient() {
        if (sProbeClient == null) {
            sProbeClient = ApiClient.getClient().newBuilder()
                    .connectTimeout(2500, TimeUnit.MILLISECONDS)
                    .readTimeout(2500, TimeUnit.MILLISECONDS)
                    .build();
        }
        return sProbeClient;
    }

    /**
     * Lazily creates the single shared instance; the lock stops two threads from each creating
     * one.
     */
    public static synchronized JpSourceService getInstance() {
        if (sInstance == null) {
            sInstance = new JpSourceService();
        }
        return sInstance;
    }

    /**
     * Returns six random lowercase letters or digits, such as "k3v9qa", which are prefixed to a
     * candidate domain so each probe uses a new host name.
     */
    private String randomSubdomain() {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(6);
        Random random = new Random();
        for (int i = 0; i < 6; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Formats the device's local date as zero-padded year-month-day; Calendar months start at
     * zero, hence the +1. Devices whose clocks disagree on the date therefore produce different
     * lists.
     */
    private List<String> generateDailyDomains() {
        Calendar cal = Calendar.getInstance();
        String dateStr = String.format("%04d-%02d-%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH));
            
        List<String> domains = new ArrayList<>();
        for (String salt : DAILY_SALTS) {
            String md5Hash = md5(dateStr + salt);
            // An MD5 hex string has 32 characters, so this check fails only when md5 returned the
            // empty string, and then no domain is added for that salt; otherwise hex characters 9
            // to 18 (ten in all) plus ".com" form the domain.
            if (md5Hash.length() >= 19) {
                domains.add(md5Hash.substring(9, 19) + ".com");
            }
        }
        return domains;
    }

    private static String getConfiguredGateway() {
        for (VodSite site : SourceManager.getInstance().getSites()) {
            String api = site.getApi().trim();
            if (SourceManager.isJpSite(site) && (api.startsWith("http://") || api.startsWith("https://"))) {
                return ApiClient.trimSlash(api);
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent search and detail threads never probe at the same time. With
     * forceRefresh true it probes again, but the old base and secret stay until a probe replaces
     * them, so the final check throws only when no gateway has ever answered.
     */
    private synchronized void ensureInitialized(boolean forceRefresh) throws Exception {
        if (!forceRefresh && mBaseUrl != null && mSecret != null) {
            return; // Already initialized successfully
        }

        // A site api that is an http(s) URL is the gateway itself, used as it is. While it answers,
        // no DNS query is made and no built-in domain is tried; "auto" keeps the discovery below.
        String gateway = getConfiguredGateway();
        if (gateway != null && probeGateway(gateway)) {
            return;
        }

        // 1. DNS TXT records compilation
        List<String> candidates = new ArrayList<>();
        try {
            // Asks a DNS-over-HTTPS JSON resolver for the TXT records (type 16) of a fixed name;
            // each answer's data is read as a quoted, comma-separated domain list.
            String dnsQueryUrl = "https://dns.alidns.com/resolve?name=pyvemnlu.cc&type=16";
            Request dnsReq = new Request.Builder()
                    .url(dnsQueryUrl)
                    .header("Accept", "application/dns-json")
                    .build();
            // Uses the short-timeout probe client, so a slow resolver is dropped after the
            // 2.5-second connect or read timeout and the built-in lists take over.
            Response dnsResp = getProbeClient().newCall(dnsReq).execute();
            if (dnsResp.isSuccessful() && dnsResp.body() != null) {
                JSONObject dnsJson = new JSONObject(dnsResp.body().string());
                JSONArray answers = dnsJson.optJSONArray("Answer");
                if (answers != null && answers.length() > 0) {
                    for (int i = 0; i < answers.length(); i++) {
                        JSONObject answer = answers.getJSONObject(i);
                        String rawData = answer.optString("data", "");
                        // Every double quote is removed, not only the outer ones, so a record such
                        // as "one.example,two.example" splits into two clean names.
                        rawData = rawData.replace("\"", "").trim(); // strip surrounding quotes
                        // Split comma-separated domain list
                        String[] segments = rawData.split(",");
                        for (String seg : segments) {
                            String clean = seg.trim();
                            // Keeps first-seen order and drops blanks and repeats, so domains from
                            // DNS are probed before the built-in ones.
                            if (!clean.isEmpty() && !candidates.contains(clean)) {
                                candidates.add(clean);
                            }
                        }
                    }
                }
            }
            dnsResp.close();
        } catch (Exception e) {
            // DNS lookup failing is safe, fallback will work
        }

        // 2. Merge fallbacks
        for (String fb : FALLBACK_DOMAINS) {
            if (!candidates.contains(fb)) {
                candidates.add(fb);
            }
        }
        // 3. Merge daily domains
        for (String dom : generateDailyDomains()) {
            if (!candidates.contains(dom)) {
                candidates.add(dom);
            }
        }

        // 4. Cycle through candidates until we find a working /api/v2/sys/init
        for (String dom : candidates) {
            String base;
            // This fully qualified fallback is used as it is; every other candidate is probed
            // under a new random subdomain.
            if ("japi.zxfmj.com".equals(dom)) {
                base = "https://" + dom;
            } else {
                base = "https://" + randomSubdomain() + "." + dom;
            }
            // Stops at the first candidate whose init call returns a secret; later candidates are
            // not tried.
            if (probeGateway(base)) return;
        }

        // If we loop all domains and none succeeded, throw
        if (mBaseUrl == null || mSecret == null) {
            throw new IOException("无法连接至荐片接口网关");
        }
    }

    /**
     * Asks base for the gateway secret and server time. True, with both kept, when it answers
     * with a non-empty secret.
     */
    private boolean probeGateway(String base) {
        // The request carries no signature headers, because no secret is known yet.
        String initUrl = base + "/api/v2/sys/init";
        try {
            Request initReq = new Request.Builder()
                    .url(initUrl)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 12; Pixel 6)")
                    .build();
            Response initResp = getProbeClient().newCall(initReq).execute();
            if (initResp.isSuccessful() && initResp.body() != null) {
                JSONObject initJson = new JSONObject(initResp.body().string());
                
                // Some responses wrap in "data", some in root
                JSONObject dataObj = initJson.optJSONObject("data");
                String foundSecret = "";
                if (dataObj != null) {
                    foundSecret = dataObj.optString("secret", "");
                } else {
                    foundSecret = initJson.optString("secret", "");
                }

                if (foundSecret != null && !foundSecret.isEmpty()) {
                    mBaseUrl = base;
                    mSecret = foundSecret;
                    
                    // Compute delta for server timestamp
                    long serverTime = 0;
                    if (dataObj != null) {
                        serverTime = dataObj.optLong("time", 0);
                    } else {
                        serverTime = initJson.optLong("time", 0);
                    }
                    if (serverTime > 0) {
                        // Server time is in seconds. For example, a server time of 1000 against a
                        // device time of 990 gives a delta of 10, so signed timestamps move
                        // forward by 10 seconds.
                        mServerTimeDelta = (int) (serverTime - (System.currentTimeMillis() / 1000L));
                    }
                    LogHelper.i(TAG, "JP initialized successfully with: " + base);
                    return true;
                }
            }
            initResp.close();
        } catch (Exception e) {
            // Try next domain
        }
        // Any network, HTTP or JSON failure, or an empty secret, gives false and leaves the stored
        // base, secret and delta unchanged.
        return false;
    }

    /**
     * The signature is the MD5 of the version, the server-adjusted seconds timestamp and the
     * secret, joined as strings: md5("610" + ts + secret). Callers run ensureInitialized first so
     * that the secret is set.
     */
    private Map<String, String> generateAuthHeaders() {
        long ts = (System.currentTimeMillis() / 1000L) + mServerTimeDelta;
        String timestampStr = String.valueOf(ts);
        String signature = md5(VERSION + timestampStr + mSecret);

        Map<String, String> headers = new HashMap<>();
        headers.put("version", VERSION);
        headers.put("timestamp", timestampStr);
        headers.put("signature", signature);
        headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 12; Pixel 6)");
        headers.put("Accept", "application/json, text/plain, */*");
        return headers;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or the empty string if the
     * digest cannot be created.
     */
    private static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Starts a new thread for each call.
     */
    public void search(final String keyword, final Callback<List<VodItem>> cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<VodItem> results = searchInternal(keyword);
                    ThreadHelper.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) cb.onSuccess(results);
                        }
                    });
                } catch (final Exception e) {
                    LogHelper.e(TAG, "JP search error", e);
                    ThreadHelper.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) cb.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fetches only the first page of at most 20 matches; if the retry also throws, that exception
     * reaches the caller.
     */
    public List<VodItem> searchInternal(String keyword) throws Exception {
        ensureInitialized(false);
        String encodedKey = URLEncoder.encode(keyword.trim(), "UTF-8");
        String url = mBaseUrl + "/api/v2/search/videoV2?key=" + encodedKey + "&page=1&pageSize=20";
        
        String resp;
        try {
            resp = ApiClient.getSyncWithHeaders(url, generateAuthHeaders());
        } catch (Exception e) {
            // Re-initialize and retry once on failure
            ensureInitialized(true);
            // Rebuilt because the forced refresh may have switched mBaseUrl to another gateway.
            url = mBaseUrl + "/api/v2/search/videoV2?key=" + encodedKey + "&page=1&pageSize=20";
            resp = ApiClient.getSyncWithHeaders(url, generateAuthHeaders());
        }

        JSONObject json = new JSONObject(resp);
        // A response with no data array gives an empty list, not an error.
        JSONArray array = json.optJSONArray("data");
        List<VodItem> results = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                VodItem vod = new VodItem();
                vod.setId(item.optString("id", ""));
                // When the first key is absent, the title falls back to original_name and the
                // picture to tvimg.
                vod.setName(item.optString("title", item.optString("original_name", "")));
                vod.setPic(item.optString("thumbnail", item.optString("tvimg", "")));
                vod.setRemarks(item.optString("mask", ""));
                vod.setTypeName("荐片");
                results.add(vod);
            }
        }
        return results;
    }

    public void getDetail(final String vodId, final String vodName, final Callback<VodItem> cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String targetId = vodId != null ? vodId.trim() : "";
                    
                    // If id is numeric, directly do detail, else try retrieving ID from search
                    boolean isNumeric = false;
                    // Only ids that parse as an int count as numeric. "123" goes straight to the
                    // detail call, while "abc", or a number outside the int range, starts a search
                    // by name.
                    try {
                        Integer.parseInt(targetId);
                        isNumeric = true;
                    } catch (Exception ignored) {}

                    // If the id is not numeric and there is no name, or the search finds nothing,
                    // the id is sent to the detail call unchanged.
                    if (!isNumeric && vodName != null && !vodName.isEmpty()) {
                        List<VodItem> list = searchInternal(vodName);
                        if (!list.isEmpty()) {
                            // Match VodItem by exact or substring name
                            VodItem match = null;
                            for (VodItem item : list) {
                                // Takes the first result whose name contains vodName; if none
                                // does, the first result is used.
                                if (item.getName().equals(vodName) || item.getName().contains(vodName)) {
                                    match = item;
                                    break;
                                }
                            }
                            if (match == null) {
                                match = list.get(0);
                            }
                            targetId = match.getId();
                        }
                    }

                    final VodItem detail = getDetailInternal(targetId);
                    ThreadHelper.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) cb.onSuccess(detail);
                        }
                    });
                } catch (final Exception e) {
                    LogHelper.e(TAG, "JP getDetail error", e);
                    ThreadHelper.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) cb.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private VodItem getDetailInternal(String id) throws Exception {
        // Follows the same pattern as searchInternal: make sure a gateway is set, send the
        // request, and on failure force discovery and retry once.
        ensureInitialized(false);
        String url = mBaseUrl + "/api/video/detailv2?id=" + id;
        
        String resp;
        try {
            resp = ApiClient.getSyncWithHeaders(url, generateAuthHeaders());
        } catch (Exception e) {
            // Re-initialize and retry once on failure
            ensureInitialized(true);
            url = mBaseUrl + "/api/video/detailv2?id=" + id;
            resp = ApiClient.getSyncWithHeaders(url, generateAuthHeaders());
        }

        JSONObject json = new JSONObject(resp);
        JSONObject data = json.optJSONObject("data");
        // A response without a data object is treated as a failure.
        if (data == null) {
            throw new IOException("无法解析荐片视频详情");
        }

        VodItem vod = new VodItem();
        vod.setId(data.optString("id", id));
        vod.setName(data.optString("title", ""));
        vod.setPic(data.optString("thumbnail", data.optString("tvimg", "")));
        vod.setRemarks(data.optString("mask", ""));
        vod.setContent(data.optString("description", ""));
        vod.setTypeName("荐片");

        // Resolve play sources
        // First check "source_list_source". If empty or missing, check "vip_source_list_source"
        JSONArray groupsArray = data.optJSONArray("source_list_source");
        if (groupsArray == null || groupsArray.length() == 0) {
            groupsArray = data.optJSONArray("vip_source_list_source");
        }

        List<PlayGroup> playGroups = new ArrayList<>();
        if (groupsArray != null && groupsArray.length() > 0) {
            for (int i = 0; i < groupsArray.length(); i++) {
                JSONObject groupObj = groupsArray.optJSONObject(i);
                // Entries that are not objects are skipped; a group without a name is labelled by
                // its position counted from 1.
                if (groupObj == null) continue;
                String groupName = groupObj.optString("name", "线路 " + (i + 1));
                PlayGroup pg = new PlayGroup(groupName);
                
                JSONArray sourceList = groupObj.optJSONArray("source_list");
                if (sourceList != null) {
                    for (int j = 0; j < sourceList.length(); j++) {
                        JSONObject sourceObj = sourceList.optJSONObject(j);
                        if (sourceObj == null) continue;
                        
                        // The episode label prefers source_name, then weight, then a label
                        // numbered from 1, so a bare third entry becomes 第3集.
                        String epName = sourceObj.optString("source_name", sourceObj.optString("weight", "第" + (j + 1) + "集"));
                        String epUrl = sourceObj.optString("url", "");
                        
                        if (epUrl != null && !epUrl.isEmpty()) {
                            pg.getEpisodes().add(new Episode(epName, epUrl));
                        }
                    }
                }
                
                // Groups with no episode that has a url are left out, so playGroups can be empty.
                if (!pg.getEpisodes().isEmpty()) {
                    playGroups.add(pg);
                }
            }
        }
        
        vod.setPlayGroups(playGroups);
        return vod;
    }
}
