/*
 * Builds request URLs for a CMS-style video API, runs them asynchronously and turns the JSON
 * replies into VodItem lists with parsed play routes. getHomeList, search and getDetail each check
 * the site's API address, append ac=detail plus their own query parameters, and pass the reply
 * body to parseVideoList. parseVideoList fills each item and calls parsePlayGroups, which splits
 * the raw play fields into PlayGroup routes of Episodes and labels them through formatRouteName.
 * Results and failures reach the caller only through DataCallback, and a null callback is skipped
 * everywhere. The only shared state is the lazily built search client.
 */
package com.cybetix.immovie.legacy.source;

import com.cybetix.immovie.legacy.model.Episode;
import com.cybetix.immovie.legacy.model.PlayGroup;
import com.cybetix.immovie.legacy.model.VodItem;
import com.cybetix.immovie.legacy.model.VodSite;
import com.cybetix.immovie.legacy.net.ApiClient;
import com.cybetix.immovie.legacy.util.LogHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parser for CMS video site APIs
 */
public class CmsParser {
    private static final String TAG = "CmsParser";
    
    /**
     * Exactly one of the two methods is called per request, possibly on a background thread, so
     * callers must switch threads themselves before touching UI.
     */
    public interface DataCallback<T> {
        void onSuccess(T data);
        void onError(Exception e);
    }
    
    /**
     * Fetches home video list
     * @param site VodSite to request from
     * @param page page number
     * @param callback callback when complete
     */
    public static void getHomeList(VodSite site, int page, final DataCallback<List<VodItem>> callback) {
        // An empty or missing API address fails at once through the callback, and no request is
        // sent.
        String api = site.getApi();
        if (api == null || api.isEmpty()) {
            if (callback != null) callback.onError(new Exception("API URL is empty"));
            return;
        }
        
        // Build the list request URL
        String url = api;
        String separator = url.contains("?") ? "&" : "?";
        url += separator + "ac=detail&pg=" + page;
        
        ApiClient.getAsync(url, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    // Parse errors inside the success path are turned into onError, so a malformed
                    // body never escapes as an exception on the network thread.
                    List<VodItem> list = parseVideoList(responseBody);
                    if (callback != null) {
                        callback.onSuccess(list);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Failed to parse home list", e);
                    if (callback != null) callback.onError(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) callback.onError(e);
            }
        });
    }
    
    private static OkHttpClient sSearchClient;
    /**
     * Created once on first use and reused, with synchronized so concurrent first searches cannot
     * build two clients; it derives from ApiClient's client but caps connect and read time at 4
     * seconds each.
     */
    private static synchronized OkHttpClient getSearchClient() {
        if (sSearchClient == null) {
            sSearchClient = ApiClient.getClient().newBuilder()
                    .connectTimeout(4000, TimeUnit.MILLISECONDS)
                    .readTimeout(4000, TimeUnit.MILLISECONDS)
                    .build();
        }
        return sSearchClient;
    }

    /**
     * Searches video list based on keyword
     * @param site VodSite to request from
     * @param keyword text
     * @param page page number
     * @param callback result callback
     */
    public static void search(VodSite site, String keyword, int page, final DataCallback<List<VodItem>> callback) {
        String api = site.getApi();
        if (api == null || api.isEmpty()) {
            if (callback != null) callback.onError(new Exception("API URL is empty"));
            return;
        }
        
        // The outer catch turns failures while building the request into onError, for example
        // URLEncoder.encode throwing on a null keyword.
        try {
            // Encode keyword parameter properly
            String encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
            String separator = api.contains("?") ? "&" : "?";
            String url = api + separator + "ac=detail&wd=" + encodedKeyword + "&pg=" + page;
            
            // Build request with a generic browser UA header
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .build();
                    
            // Search goes straight to OkHttp instead of ApiClient.getAsync so it can use the
            // shorter timeouts and the browser User-Agent header; OkHttp runs these callbacks on
            // its dispatcher thread.
            getSearchClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) callback.onError(e);
                }
                
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status or an empty body is reported as an IOException carrying the
                    // HTTP code rather than being parsed.
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            List<VodItem> list = parseVideoList(response.body().string());
                            if (callback != null) callback.onSuccess(list);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "Failed to parse search list", e);
                            if (callback != null) callback.onError(e);
                        }
                    } else {
                        response.close();
                        if (callback != null) callback.onError(new IOException("HTTP code: " + response.code()));
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) callback.onError(e);
        }
    }
    
    /**
     * Fetches video detail
     * @param site VodSite to request from
     * @param vodId video ID
     * @param callback callback when complete
     */
    public static void getDetail(VodSite site, String vodId, final DataCallback<VodItem> callback) {
        String api = site.getApi();
        if (api == null || api.isEmpty()) {
            if (callback != null) callback.onError(new Exception("API URL is empty"));
            return;
        }
        
        String separator = api.contains("?") ? "&" : "?";
        // The ids parameter carries the single vodId, so the reply is expected to hold a list with
        // that one entry.
        String url = api + separator + "ac=detail&ids=" + vodId;
        
        ApiClient.getAsync(url, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    List<VodItem> list = parseVideoList(responseBody);
                    // Only the first entry is returned; an empty list is reported as an error, not
                    // as a null success.
                    if (!list.isEmpty()) {
                        if (callback != null) callback.onSuccess(list.get(0));
                    } else {
                        if (callback != null) callback.onError(new Exception("未找到影片详情"));
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Failed to parse video detail", e);
                    if (callback != null) callback.onError(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) callback.onError(e);
            }
        });
    }
    
    /**
     * Parses JSON string containing a video list
     */
    public static List<VodItem> parseVideoList(String jsonStr) throws Exception {
        List<VodItem> list = new ArrayList<>();
        // A null or empty body gives an empty list, while text that is not a JSON object throws
        // from the constructor below.
        if (jsonStr == null || jsonStr.isEmpty()) return list;
        
        JSONObject jsonObj = new JSONObject(jsonStr);
        
        // Extract the list array. Could be under 'list' directly or 'data' containing 'list'
        JSONArray listArray = null;
        // "list" at the top level wins; otherwise "data" may be the array itself or an object
        // holding "list". Any other shape yields an empty list.
        if (jsonObj.has("list")) {
            listArray = jsonObj.optJSONArray("list");
        } else if (jsonObj.has("data")) {
            Object dataObj = jsonObj.get("data");
            if (dataObj instanceof JSONArray) {
                listArray = (JSONArray) dataObj;
            } else if (dataObj instanceof JSONObject) {
                JSONObject dataJson = (JSONObject) dataObj;
                if (dataJson.has("list")) {
                    listArray = dataJson.optJSONArray("list");
                }
            }
        }
        
        if (listArray == null) return list;
        
        for (int i = 0; i < listArray.length(); i++) {
            // getJSONObject throws if an entry is not an object, which aborts the whole parse
            // instead of skipping that entry.
            JSONObject vodObj = listArray.getJSONObject(i);
            VodItem item = new VodItem();
            
            item.setId(optString(vodObj, "vod_id"));
            item.setName(optString(vodObj, "vod_name"));
            item.setTypeName(optString(vodObj, "type_name"));
            item.setPic(optString(vodObj, "vod_pic"));
            item.setRemarks(optString(vodObj, "vod_remarks"));
            item.setYear(optString(vodObj, "vod_year"));
            item.setArea(optString(vodObj, "vod_area"));
            item.setActor(optString(vodObj, "vod_actor"));
            item.setDirector(optString(vodObj, "vod_director"));
            item.setContent(optString(vodObj, "vod_content"));
            
            // Keep the raw play fields
            item.setPlayFrom(optString(vodObj, "vod_play_from"));
            item.setPlayUrl(optString(vodObj, "vod_play_url"));
            
            // Parse playlists
            item.setPlayGroups(parsePlayGroups(item.getPlayFrom(), item.getPlayUrl()));
            
            list.add(item);
        }
        return list;
    }
    
    /**
     * Parses the vod_play_from and vod_play_url strings into play routes and Episodes
     */
    public static List<PlayGroup> parsePlayGroups(String playFrom, String playUrl) {
        // With no play URLs there is nothing to group, so an empty list is returned and the
        // fallback below is not reached.
        List<PlayGroup> groups = new ArrayList<>();
        if (playUrl == null || playUrl.isEmpty()) return groups;
        
        String[] routeNames;
        if (playFrom != null && !playFrom.isEmpty()) {
            // Routes are separated by "$$$" in both fields, and the i-th name pairs with the i-th
            // URL block.
            routeNames = playFrom.split("\\$\\$\\$");
        } else {
            routeNames = new String[]{"默认线路"};
        }
        
        String[] urlGroups = playUrl.split("\\$\\$\\$");
        
        for (int i = 0; i < urlGroups.length; i++) {
            // Extra names are ignored, and blocks without a name get a numbered label, e.g. the
            // third block with two names is labelled with number 3.
            String rawRouteName = (i < routeNames.length) ? routeNames[i] : ("线路 " + (i + 1));
            String formattedRouteName = formatRouteName(rawRouteName);
            PlayGroup group = new PlayGroup(formattedRouteName);
            
            // Episodes within a route are separated by "#"; blank pieces are skipped without using
            // up an episode number.
            String[] episodes = urlGroups[i].split("#");
            int epIndex = 1;
            for (String epStr : episodes) {
                epStr = epStr.trim();
                if (epStr.isEmpty()) continue;
                
                // Episode format: "title$url" or just "url"
                int dollarIndex = epStr.indexOf('$');
                // The numbered title is only a default for bare URLs; epIndex counts only episodes
                // actually added, so "a$u1##u2" gives "a" then the second-episode title for u2.
                String title = "第" + epIndex + "集";
                String url = epStr;
                
                // Only the first '$' splits title from URL, so a URL containing '$' stays intact,
                // while "$u" gives an empty title.
                if (dollarIndex >= 0) {
                    title = epStr.substring(0, dollarIndex).trim();
                    url = epStr.substring(dollarIndex + 1).trim();
                }
                
                if (url != null && !url.isEmpty()) {
                    group.getEpisodes().add(new Episode(title, url));
                    epIndex++;
                }
            }
            
            // Routes that end up with no usable episode are dropped rather than shown empty.
            if (!group.getEpisodes().isEmpty()) {
                groups.add(group);
            }
        }
        
        // If no groups could be parsed cleanly, treat the entire block as single episode
        if (groups.isEmpty()) {
            // If nothing parsed, e.g. every piece was "title$" with no URL, the whole trimmed
            // playUrl becomes one episode on the default route.
            PlayGroup group = new PlayGroup("默认线路");
            group.getEpisodes().add(new Episode("正片", playUrl.trim()));
            groups.add(group);
        }
        
        return groups;
    }
    
    /**
     * Maps raw route codes to display labels by substring match, checked in order, so a name
     * containing both "bf" and "m3u8" takes the first label; a null or empty name gets the default
     * label.
     */
    private static String formatRouteName(String rawName) {
        if (rawName == null || rawName.isEmpty()) return "默认线路";
        String lower = rawName.toLowerCase();
        if (lower.contains("bf") || lower.contains("baofeng")) {
            return "暴风专线";
        }
        if (lower.contains("modu")) {
            return "魔都专线";
        }
        if (lower.contains("mdzy") || lower.contains("moudou")) {
            return "墨斗专线";
        }
        if (lower.contains("dx") || lower.contains("dujia")) {
            return "独家专线";
        }
        if (lower.contains("m3u8")) {
            // For example "dbm3u8" becomes "DB" followed by the fixed suffix.
            return rawName.replace("m3u8", "").toUpperCase() + "专线";
        }
        return rawName;
    }
    
    private static String optString(JSONObject obj, String key) {
        // Missing keys and JSON null both map to an empty string, so the VodItem setters never
        // receive null.
        if (obj == null || obj.isNull(key)) return "";
        return obj.optString(key, "").trim();
    }
}
