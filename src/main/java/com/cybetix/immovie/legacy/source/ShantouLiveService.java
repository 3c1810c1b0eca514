package com.cybetix.immovie.legacy.source;

import com.cybetix.immovie.legacy.model.LiveChannel;
import com.cybetix.immovie.legacy.model.LiveLine;
import com.cybetix.immovie.legacy.model.LiveSource;
import com.cybetix.immovie.legacy.net.ApiClient;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shantou olive TV (汕头橄榄台) live api, at the source's url. Both calls block; run them off the
 * main thread.
 *
 * <ul>
 *   <li>GET {url}/api/live/channels answers {"code": 0, "data": [channel, ...]}, a channel being
 *   {"id", "name", "group", "logo", "epg_id", "program", "offline": bool, "offline_reason",
 *   "lines": [line, ...]}. A line is {"label", "url"} for a plain stream, or {"label", "key"} for a
 *   dynamic line, listed as shantou://{key}?api={url, URL-encoded}.</li>
 *   <li>GET {api}/api/live/resolve?key={key} answers {"code": 0, "data": {"url", "expires_in"}},
 *   the playable URL and its lifetime in seconds; a non-zero code carries its reason in "msg".</li>
 * </ul>
 */
public class ShantouLiveService {

    private static final String SCHEME = "shantou://";

    private static ShantouLiveService sInstance;

    /** Resolved dynamic lines by their URI, each with the time it expires. */
    private final Map<String, String> mResolvedUrls = new HashMap<>();
    private final Map<String, Long> mExpiresAt = new HashMap<>();

    public static synchronized ShantouLiveService getInstance() {
        if (sInstance == null) {
            sInstance = new ShantouLiveService();
        }
        return sInstance;
    }

    public static boolean isShantouDynamicUri(String url) {
        return url != null && url.toLowerCase().startsWith(SCHEME);
    }

    /**
     * Builds channels as LivePlaylistParser does: ids from the source id, numbers from 1, radio
     * channels left out unless the source includes radio. An offline channel keeps no lines, so
     * the player shows its reason.
     */
    public List<LiveChannel> fetchChannels(LiveSource source) throws Exception {
        String api = ApiClient.trimSlash(source.getUrl());
        JSONObject json = new JSONObject(ApiClient.getSyncWithHeaders(api + "/api/live/channels",
                LivePlaylistParser.baseHeaders(source)));
        if (json.optInt("code", -1) != 0) {
            throw new IOException(json.optString("msg", "直播频道获取失败"));
        }
        JSONArray data = json.optJSONArray("data");
        List<LiveChannel> channels = new ArrayList<>();
        int number = 1;
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            String name = item.optString("name", "");
            String group = item.optString("group", "");
            if (group.isEmpty()) group = "默认频道";
            boolean radio = LivePlaylistParser.inferRadio(group, name);
            if (radio && !source.isIncludeRadio()) continue;

            LiveChannel channel = new LiveChannel(source.getId() + ":" + item.optString("id", name),
                    number++, name, group, radio, source.getId(), source.getShortName());
            channel.setLogo(item.optString("logo", ""));
            channel.setEpgChannelId(item.optString("epg_id", ""));
            channel.setCurrentProgram(item.optString("program", ""));
            channel.setOffline(item.optBoolean("offline", false));
            channel.setOfflineReason(item.optString("offline_reason", ""));

            List<LiveLine> lines = new ArrayList<>();
            JSONArray lineArray = item.optJSONArray("lines");
            for (int j = 0; !channel.isOffline() && lineArray != null && j < lineArray.length(); j++) {
                JSONObject lineObj = lineArray.getJSONObject(j);
                String key = lineObj.optString("key", "");
                String url = key.isEmpty() ? lineObj.optString("url", "")
                        : SCHEME + key + "?api=" + URLEncoder.encode(api, "UTF-8");
                if (url.isEmpty()) continue;
                String label = lineObj.optString("label", "线路 " + (j + 1));
                lines.add(new LiveLine(label, url, LivePlaylistParser.baseHeaders(source),
                        isShantouDynamicUri(url), radio));
            }
            channel.setLines(lines);
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Asks the api that listed the line for its playable URL. The answer is kept until it expires,
     * or until forceRefresh asks again.
     */
    public String resolveDynamicLineUrl(LiveLine line, boolean forceRefresh) throws Exception {
        String uri = line.getUrl();
        synchronized (this) {
            Long expiresAt = mExpiresAt.get(uri);
            if (!forceRefresh && expiresAt != null && System.currentTimeMillis() < expiresAt) {
                return mResolvedUrls.get(uri);
            }
        }
        int queryStart = uri.indexOf("?api=");
        if (queryStart < 0) throw new IOException("无效的动态线路: " + uri);
        String key = uri.substring(SCHEME.length(), queryStart);
        String api = URLDecoder.decode(uri.substring(queryStart + 5), "UTF-8");

        JSONObject json = new JSONObject(ApiClient.getSyncWithHeaders(
                api + "/api/live/resolve?key=" + URLEncoder.encode(key, "UTF-8"), line.getHeaders()));
        JSONObject data = json.optJSONObject("data");
        String url = data != null ? data.optString("url", "") : "";
        if (json.optInt("code", -1) != 0 || url.isEmpty()) {
            throw new IOException(json.optString("msg", "动态线路解析失败"));
        }
        synchronized (this) {
            mResolvedUrls.put(uri, url);
            mExpiresAt.put(uri, System.currentTimeMillis() + data.optLong("expires_in", 0) * 1000L);
        }
        return url;
    }
}
