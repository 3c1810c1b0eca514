/*
 * Holds the list of video sites and the one currently active. init loads the enabled sites from a
 * bundled JSON asset and falls back to five built-in sites when none load. It then restores the
 * active site by the name saved in preferences, or else takes the first site. The static isDsxSite
 * and isJpSite checks classify a site by its type, name or api. The getters add the defaults back
 * when the list is empty, and setActiveSite saves the choice.
 */
package com.cybetix.immovie.legacy.source;

import android.content.Context;

import com.cybetix.immovie.legacy.model.VodSite;
import com.cybetix.immovie.legacy.util.LogHelper;
import com.cybetix.immovie.legacy.util.PrefHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SourceManager {
    private static final String TAG = "SourceManager";
    private static SourceManager sInstance;
    /**
     * getSites returns this list itself, so callers see and share the same instance.
     */
    private final List<VodSite> mSites = new ArrayList<>();
    private VodSite mActiveSite;

    public static synchronized SourceManager getInstance() {
        if (sInstance == null) sInstance = new SourceManager();
        return sInstance;
    }

    /**
     * Clears the list and reloads it; an active site set before a reload is kept when no saved
     * name matches.
     */
    public void init(Context ctx) {
        mSites.clear();
        try {
            InputStream is = ctx.getAssets().open("player-source.json");
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            String json = new String(buf, StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.optJSONArray("sites");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    VodSite site = new VodSite();
                    site.setName(obj.optString("name", ""));
                    // Missing fields default to type "1" and enabled true; disabled entries are
                    // never added.
                    site.setType(obj.optString("type", "1"));
                    site.setApi(obj.optString("api", ""));
                    site.setEnabled(obj.optBoolean("enabled", true));
                    if (site.isEnabled()) mSites.add(site);
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Failed to load player-source.json", e);
        }

        // Any failure that leaves the list empty, including a file with no enabled sites, adds
        // these defaults. The first one's "auto" api makes JpSourceService discover its gateway.
        if (mSites.isEmpty()) {
            mSites.add(new VodSite("荐片|影视", "jianpian", "auto", true));
            mSites.add(new VodSite("大师兄|影视", "dashixiong", "http://app2.dsx.ac", true));
            mSites.add(new VodSite("暴风|点播", "1", "https://bfzyapi.com/api.php/provide/vod/", true));
            mSites.add(new VodSite("魔都|点播", "1", "https://caiji.moduapi.cc/api.php/provide/vod/", true));
            mSites.add(new VodSite("墨斗|点播", "1", "https://www.mdzyapi.com/api.php/provide/vod/", true));
        }

        String savedName = PrefHelper.getActiveSourceName(ctx);
        if (savedName != null && !savedName.isEmpty()) {
            for (VodSite s : mSites) {
                if (s.getName().equals(savedName)) {
                    mActiveSite = s;
                    break;
                }
            }
        }
        if (mActiveSite == null && !mSites.isEmpty()) {
            mActiveSite = mSites.get(0);
        }
    }

    /**
     * Compares in lower case, and null fields count as empty; a match on the type, name or api
     * tokens below is enough.
     */
    public static boolean isDsxSite(VodSite site) {
        if (site == null) return false;
        String type = site.getType() != null ? site.getType().toLowerCase() : "";
        String name = site.getName() != null ? site.getName().toLowerCase() : "";
        String api = site.getApi() != null ? site.getApi().toLowerCase() : "";
        return "dashixiong".equals(type) || "dsx".equals(type) ||
               name.contains("大师兄") || name.contains("dsx") ||
               api.contains("dsx.ac");
    }

    /**
     * Matches in lower case on the type or name tokens below, and never checks the api. An http(s)
     * api on a matching site is what JpSourceService uses as its gateway.
     */
    public static boolean isJpSite(VodSite site) {
        if (site == null) return false;
        String type = site.getType() != null ? site.getType().toLowerCase() : "";
        String name = site.getName() != null ? site.getName().toLowerCase() : "";
        return "jianpian".equals(type) || "jp".equals(type) ||
               name.contains("荐片") || name.contains("jianpian");
    }

    public List<VodSite> getSites() {
        checkDefaultSites();
        return mSites;
    }

    public List<VodSite> getEnabledSites() {
        checkDefaultSites();
        List<VodSite> enabled = new ArrayList<>();
        for (VodSite s : mSites) if (s.isEnabled()) enabled.add(s);
        return enabled;
    }

    /**
     * Adds the same five defaults as init, so the getters return them even before init has run.
     */
    private synchronized void checkDefaultSites() {
        if (mSites.isEmpty()) {
            mSites.add(new VodSite("荐片|影视", "jianpian", "auto", true));
            mSites.add(new VodSite("大师兄|影视", "dashixiong", "http://app2.dsx.ac", true));
            mSites.add(new VodSite("暴风|点播", "1", "https://bfzyapi.com/api.php/provide/vod/", true));
            mSites.add(new VodSite("魔都|点播", "1", "https://caiji.moduapi.cc/api.php/provide/vod/", true));
            mSites.add(new VodSite("墨斗|点播", "1", "https://www.mdzyapi.com/api.php/provide/vod/", true));
        }
    }

    public VodSite getSiteByName(String name) {
        if (name == null || name.isEmpty()) return getActiveSite();
        // Compares only the trimmed part before the first |, and matches when either name contains
        // the other; the first match in list order wins. For example, "荐片" matches "荐片|影视", and a
        // name that is blank before the | matches the first site.
        String cleanName = name.split("\\|")[0].trim();
        for (VodSite s : mSites) {
            String sCleanName = s.getName().split("\\|")[0].trim();
            if (sCleanName.contains(cleanName) || cleanName.contains(sCleanName)) {
                return s;
            }
        }
        return getActiveSite();
    }

    public VodSite getActiveSite() {
        // Falls back to the first site and stores it; the result is null only when the list is
        // empty.
        if (mActiveSite == null && !mSites.isEmpty()) mActiveSite = mSites.get(0);
        return mActiveSite;
    }

    public void setActiveSite(Context ctx, VodSite site) {
        // A null site is ignored; the name and api are saved so that init can restore the choice
        // by name.
        if (site == null) return;
        mActiveSite = site;
        PrefHelper.setActiveSource(ctx, site.getName(), site.getApi());
    }
}
