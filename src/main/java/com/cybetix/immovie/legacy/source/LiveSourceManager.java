/*
 * A single process-wide holder for live sources, the last loaded channel list, favourite channel
 * ids and the last watched channel id. init() loads sources from a bundled asset and from custom
 * sources saved in preferences, and reads the favourites and last channel from preferences; the
 * lists stay empty until it runs. reloadChannels() fetches or parses every enabled source on the
 * IO thread, renumbers the combined list and swaps it into the cache before posting it to the main
 * thread. resolveLineUrl() turns a line into a playable URL and goes to a service only for dynamic
 * lines.
 */
package com.cybetix.immovie.legacy.source;

import android.content.Context;

import com.cybetix.immovie.legacy.model.LiveChannel;
import com.cybetix.immovie.legacy.model.LiveLine;
import com.cybetix.immovie.legacy.model.LiveSource;
import com.cybetix.immovie.legacy.net.ApiClient;
import com.cybetix.immovie.legacy.util.LogHelper;
import com.cybetix.immovie.legacy.util.PrefHelper;
import com.cybetix.immovie.legacy.util.ThreadHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveSourceManager {

    private static final String TAG = "LiveSourceManager";

    /**
     * Results of reloadChannels and resolveLineUrl arrive on the main thread, except
     * resolveLineUrl's early replies for a null or non-dynamic line, which arrive on the caller's
     * thread.
     */
    public interface Callback<T> {
        void onSuccess(T data);

        void onError(Exception e);
    }

    private static LiveSourceManager sInstance;

    /**
     * Guarded by this object's monitor; getters hand out copies of this list and the channel
     * cache.
     */
    private final List<LiveSource> mSources = new ArrayList<>();

    private final List<LiveChannel> mCachedChannels = new ArrayList<>();

    private final Set<String> mFavoriteChannelIds = new HashSet<>();

    /**
     * Never null, because setLastChannelId stores an empty string in place of null.
     */
    private String mLastChannelId = "";

    private boolean mInitialized = false;

    /**
     * reloadChannels checks and sets this without the lock, and it is cleared under the lock when
     * a reload finishes; while it is true, further reload calls return at once and never call
     * their callback.
     */
    private boolean mIsLoading = false;

    public static synchronized LiveSourceManager getInstance() {
        if (sInstance == null) {
            sInstance = new LiveSourceManager();
        }
        return sInstance;
    }

    /**
     * Runs once per process. mInitialized is set first, so any later call does nothing, even with
     * another context.
     */
    public synchronized void init(Context context) {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        loadSources(context);
        loadFavorites();
        mLastChannelId = PrefHelper.getString("live_last_channel_id", "");
    }

    /**
     * Missing fields in asset entries take defaults. If the asset is missing, cannot be read or
     * lists no sources, one built-in source is added, so the list is never empty before custom
     * sources are appended.
     */
    private void loadSources(Context context) {
        mSources.clear();

        try {
            InputStream is = context.getAssets().open("live-source.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            JSONObject root = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            JSONArray sources = root.optJSONArray("sources");
            if (sources != null) {
                for (int i = 0; i < sources.length(); i++) {
                    JSONObject s = sources.getJSONObject(i);
                    LiveSource source = new LiveSource();
                    source.setId(s.optString("id", "builtin_shantou_olive"));
                    source.setName(s.optString("name", "汕头橄榄台|地方"));
                    source.setType(s.optString("type", "shantou_olive"));
                    source.setUrl(s.optString("url", "https://sttv42-api.strtv.cn"));
                    source.setEnabled(s.optBoolean("enabled", true));
                    source.setIncludeRadio(s.optBoolean("includeRadio", true));
                    mSources.add(source);
                }
            }
        } catch (Exception e) {
            LogHelper.w(TAG, "Failed to load assets/live-source.json: " + e.getMessage());
        }

        if (mSources.isEmpty()) {
            LiveSource fallback = new LiveSource("builtin_shantou_olive", "汕头橄榄台|地方",
                    "shantou_olive", "https://sttv42-api.strtv.cn", true);
            mSources.add(fallback);
        }

        // Custom sources come from a JSON array in preferences. Entries without an id or name are
        // skipped, and a parse error partway through keeps the entries already added.
        String customJson = PrefHelper.getString("live_custom_sources_json", "");
        if (customJson != null && !customJson.trim().isEmpty()) {
            try {
                JSONArray custom = new JSONArray(customJson);
                for (int i = 0; i < custom.length(); i++) {
                    JSONObject item = custom.getJSONObject(i);
                    LiveSource source = new LiveSource();
                    source.setId(item.optString("id", ""));
                    source.setName(item.optString("name", ""));
                    source.setType(item.optString("type", "custom"));
                    source.setUrl(item.optString("url", ""));
                    source.setContent(item.optString("content", ""));
                    source.setUserAgent(item.optString("userAgent", ""));
                    source.setReferer(item.optString("referer", ""));
                    source.setIncludeRadio(item.optBoolean("includeRadio", true));
                    source.setEnabled(item.optBoolean("enabled", true));
                    if (!source.getId().isEmpty() && !source.getName().isEmpty()) {
                        mSources.add(source);
                    }
                }
            } catch (Exception e) {
                LogHelper.w(TAG, "Failed to parse custom live sources: " + e.getMessage());
            }
        }
    }

    /**
     * Favourites are stored in preferences as one comma-separated string; blank pieces are skipped
     * and duplicates collapse in the set.
     */
    private void loadFavorites() {
        mFavoriteChannelIds.clear();
        String ids = PrefHelper.getString("live_favorite_channel_ids", "");
        if (ids == null || ids.trim().isEmpty()) {
            return;
        }
        String[] arr = ids.split(",");
        for (String id : arr) {
            String clean = id != null ? id.trim() : "";
            if (!clean.isEmpty()) {
                mFavoriteChannelIds.add(clean);
            }
        }
    }

    public synchronized boolean isFavorite(String channelId) {
        return channelId != null && mFavoriteChannelIds.contains(channelId);
    }

    /**
     * Flips membership, then writes the whole comma-joined set back to preferences; because a
     * HashSet is used, the stored order is not fixed.
     */
    public synchronized void toggleFavorite(String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            return;
        }

        if (mFavoriteChannelIds.contains(channelId)) {
            mFavoriteChannelIds.remove(channelId);
        } else {
            mFavoriteChannelIds.add(channelId);
        }

        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = mFavoriteChannelIds.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(id);
        }
        PrefHelper.putString("live_favorite_channel_ids", sb.toString());
    }

    public synchronized String getLastChannelId() {
        return mLastChannelId;
    }

    public synchronized void setLastChannelId(String channelId) {
        mLastChannelId = channelId != null ? channelId : "";
        PrefHelper.putString("live_last_channel_id", mLastChannelId);
    }

    public synchronized List<LiveSource> getSources() {
        return new ArrayList<>(mSources);
    }

    public synchronized List<LiveChannel> getCachedChannels() {
        return new ArrayList<>(mCachedChannels);
    }

    /**
     * Starts a reload unless one is already running. Enabled sources are handled in list order:
     * shantou_olive sources go through ShantouLiveService, and others use their inline content or
     * a download of their URL, parsed by LivePlaylistParser. A failing source is logged and
     * skipped, so the other sources still load.
     */
    public void reloadChannels(final Callback<List<LiveChannel>> callback) {
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;

        ThreadHelper.postIo(new Runnable() {
            @Override
            public void run() {
                List<LiveChannel> allChannels = new ArrayList<>();

                List<LiveSource> sourcesSnapshot;
                // The snapshot is taken under the lock so the loop works on a fixed list without
                // holding the lock during network calls.
                synchronized (LiveSourceManager.this) {
                    sourcesSnapshot = new ArrayList<>(mSources);
                }

                for (LiveSource source : sourcesSnapshot) {
                    if (!source.isEnabled()) {
                        continue;
                    }

                    try {
                        if ("shantou_olive".equals(source.getType())) {
                            List<LiveChannel> channels = ShantouLiveService.getInstance()
                                    .fetchChannels(source);
                            allChannels.addAll(channels);
                        } else {
                            String content = source.getContent();
                            // Inline content takes priority over the URL; a download is tried only
                            // when the content is blank and a URL is set.
                            if ((content == null || content.trim().isEmpty())
                                    && source.getUrl() != null && !source.getUrl().isEmpty()) {
                                Request.Builder builder = new Request.Builder()
                                        .url(source.getUrl());
                                // A fixed default User-Agent is sent when the source has none; the
                                // Referer header is sent only when one is set.
                                if (source.getUserAgent() != null && !source.getUserAgent().isEmpty()) {
                                    builder.addHeader("User-Agent", source.getUserAgent());
                                } else {
                                    builder.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 4.4.2) IMMovie/1.3");
                                }
                                if (source.getReferer() != null && !source.getReferer().isEmpty()) {
                                    builder.addHeader("Referer", source.getReferer());
                                }
                                Response response = ApiClient.getClient()
                                        .newCall(builder.build()).execute();
                                // An unsuccessful response leaves the content as it was, so the
                                // source adds no channels instead of raising an error.
                                if (response.isSuccessful() && response.body() != null) {
                                    content = response.body().string();
                                }
                                response.close();
                            }

                            if (content != null && !content.trim().isEmpty()) {
                                allChannels.addAll(LivePlaylistParser.parse(content, source));
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Failed to load live source: " + source.getName(), e);
                    }
                }

                // Renumbers all sources together from 1 in load order, replacing numbers set
                // earlier; for example, 3 channels from the first source and 2 from the second
                // become 1 to 5.
                for (int i = 0; i < allChannels.size(); i++) {
                    allChannels.get(i).setNumber(i + 1);
                }

                // The cache is replaced and the loading flag cleared together under the lock, so
                // getCachedChannels sees either the whole old list or the whole new one.
                synchronized (LiveSourceManager.this) {
                    mCachedChannels.clear();
                    mCachedChannels.addAll(allChannels);
                    mIsLoading = false;
                }

                ThreadHelper.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // The callback gets its own list, separate from the cache list.
                            callback.onSuccess(new ArrayList<>(allChannels));
                        }
                    }
                });
            }
        });
    }

    /**
     * Non-dynamic lines, which include every line built by LivePlaylistParser, are answered at
     * once with the stored URL. Dynamic lines are resolved on the IO thread; forceRefresh is
     * passed to ShantouLiveService only for URIs it recognises, and any other URL comes back
     * unchanged.
     */
    public void resolveLineUrl(final LiveLine line,
                               final boolean forceRefresh,
                               final Callback<String> callback) {
        if (line == null) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("line is null"));
            }
            return;
        }

        if (!line.isDynamic()) {
            if (callback != null) {
                callback.onSuccess(line.getUrl());
            }
            return;
        }

        ThreadHelper.postIo(new Runnable() {
            @Override
            public void run() {
                try {
                    String url;
                    if (ShantouLiveService.isShantouDynamicUri(line.getUrl())) {
                        url = ShantouLiveService.getInstance().resolveDynamicLineUrl(line, forceRefresh);
                    } else {
                        url = line.getUrl();
                    }

                    ThreadHelper.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(url);
                            }
                        }
                    });
                } catch (final Exception e) {
                    ThreadHelper.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    });
                }
            }
        });
    }
}
