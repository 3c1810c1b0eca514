package com.cybetix.immovie.legacy.source;

import com.cybetix.immovie.legacy.model.VodItem;
import com.cybetix.immovie.legacy.model.VodSite;
import com.cybetix.immovie.legacy.net.ApiClient;
import com.cybetix.immovie.legacy.util.LogHelper;
import com.cybetix.immovie.legacy.util.ThreadHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 大师兄 movie source, reached through the api of the 大师兄 site in SourceManager's list.
 *
 * <ul>
 *   <li>{api}/api/vod/search?wd={keyword} and {api}/api/vod/detail?id={id} answer in the CMS list
 *   format that CmsParser.parseVideoList reads. Play URLs of a route may be play codes rather than
 *   URLs (e.g. "qsvip-…"), which resolvePlayUrl turns into a playable URL.</li>
 *   <li>{api}/api/vod/parse?url={code} answers {"url": "http://…"}; an answer without a URL is an
 *   error.</li>
 * </ul>
 */
public class DsxSourceService {
    private static final String TAG = "DsxSourceService";

    /**
     * Results and errors are posted to the main thread; a null callback is skipped.
     */
    public interface Callback<T> {
        void onSuccess(T data);
        void onError(Exception e);
    }

    private static DsxSourceService sInstance;

    public static synchronized DsxSourceService getInstance() {
        if (sInstance == null) {
            sInstance = new DsxSourceService();
        }
        return sInstance;
    }

    public void search(final String keyword, final Callback<List<VodItem>> cb) {
        runAsync(() -> searchInternal(keyword), cb);
    }

    /**
     * A failed or empty detail by id falls back to a search by name, whose exact or containing
     * match, else its first result, is loaded instead.
     */
    public void getDetail(final String vodId, final String vodName, final Callback<VodItem> cb) {
        runAsync(() -> {
            try {
                List<VodItem> list = request("/api/vod/detail?id=", vodId != null ? vodId.trim() : "");
                if (!list.isEmpty()) return list.get(0);
                if (vodName == null || vodName.isEmpty()) throw new IOException("未找到影片详情");
            } catch (Exception e) {
                if (vodName == null || vodName.isEmpty()) throw e;
                LogHelper.w(TAG, "Detail by id failed, searching by name: " + e.getMessage());
            }
            List<VodItem> found = searchInternal(vodName);
            if (found.isEmpty()) throw new IOException("未找到影片详情");
            VodItem match = found.get(0);
            for (VodItem item : found) {
                if (item.getName().contains(vodName)) {
                    match = item;
                    break;
                }
            }
            List<VodItem> list = request("/api/vod/detail?id=", match.getId());
            if (list.isEmpty()) throw new IOException("未找到影片详情");
            return list.get(0);
        }, cb);
    }

    /**
     * Turns a play code that is no URL into a playable URL through the same api.
     */
    public static void resolvePlayUrl(final String url, final Callback<String> cb) {
        runAsync(() -> {
            String resp = ApiClient.getSyncWithHeaders(
                    getApi() + "/api/vod/parse?url=" + URLEncoder.encode(url.trim(), "UTF-8"), headers());
            String realUrl = new JSONObject(resp).optString("url", "");
            if (realUrl.isEmpty()) throw new IOException("解析失败: " + url);
            return realUrl;
        }, cb);
    }

    private List<VodItem> searchInternal(String keyword) throws Exception {
        return request("/api/vod/search?wd=", keyword.trim());
    }

    /**
     * Each result's typeName is the site's name before "|", so opening it finds the site again.
     */
    private static List<VodItem> request(String path, String value) throws Exception {
        String resp = ApiClient.getSyncWithHeaders(getApi() + path + URLEncoder.encode(value, "UTF-8"), headers());
        List<VodItem> list = CmsParser.parseVideoList(resp);
        String siteName = getSite().getName().split("\\|")[0];
        for (VodItem item : list) {
            item.setTypeName(siteName);
        }
        return list;
    }

    private static VodSite getSite() throws IOException {
        for (VodSite site : SourceManager.getInstance().getSites()) {
            if (SourceManager.isDsxSite(site)) return site;
        }
        throw new IOException("未配置大师兄影视源");
    }

    private static String getApi() throws IOException {
        return ApiClient.trimSlash(getSite().getApi());
    }

    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "okhttp/3.12.13");
        return headers;
    }

    private interface Task<T> {
        T run() throws Exception;
    }

    /**
     * Runs the blocking task on a new thread, as JpSourceService does, and posts the outcome to
     * the main thread.
     */
    private static <T> void runAsync(final Task<T> task, final Callback<T> cb) {
        new Thread(() -> {
            try {
                final T data = task.run();
                ThreadHelper.postOnMain(() -> {
                    if (cb != null) cb.onSuccess(data);
                });
            } catch (final Exception e) {
                LogHelper.e(TAG, "DSX request error", e);
                ThreadHelper.postOnMain(() -> {
                    if (cb != null) cb.onError(e);
                });
            }
        }).start();
    }
}
