/*
 * Keeps user-entered WebDAV server configurations as one JSON array string in a private
 * preferences file. loadConfigs rebuilds the list with a local entry always first. saveConfig and
 * deleteConfig each load the whole list, change it, and pass it to persistList, which drops local
 * entries before rewriting the array.
 */
package com.cybetix.immovie.legacy.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybetix.immovie.legacy.model.WebDavConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebDavStorage {
    private static final String PREF_KEY = "key_webdav_configs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("immovie_webdav_pref", Context.MODE_PRIVATE);
    }

    public static List<WebDavConfig> loadConfigs(Context context) {
        List<WebDavConfig> list = new ArrayList<>();
        // Always add the local config at the beginning
        list.add(WebDavConfig.createLocal());

        String jsonStr = getPrefs(context).getString(PREF_KEY, "[]");
        try {
            JSONArray array = new JSONArray(jsonStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Missing fields get defaults, and a stored entry without an id receives a new
                // random UUID on every load.
                list.add(new WebDavConfig(
                        obj.optString("id", UUID.randomUUID().toString()),
                        obj.optString("name", "WebDAV"),
                        obj.optString("url", ""),
                        obj.optString("username", ""),
                        obj.optString("password", ""),
                        false
                ));
            }
        } catch (Exception e) {
            // On malformed JSON, entries parsed before the failure stay in the list and the rest
            // are left out; the local entry is returned in every case.
            e.printStackTrace();
        }
        return list;
    }

    public static void saveConfig(Context context, WebDavConfig config) {
        if (config == null || config.isLocal()) return;
        List<WebDavConfig> configs = loadConfigs(context);

        // Find existing by id, or add new
        if (config.getId() == null || config.getId().isEmpty()) {
            config.setId(UUID.randomUUID().toString());
        }

        // A config with a matching id is replaced in place, keeping its position; otherwise the
        // config is appended to the end.
        boolean found = false;
        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).getId().equals(config.getId())) {
                configs.set(i, config);
                found = true;
                break;
            }
        }
        if (!found) {
            configs.add(config);
        }
        persistList(context, configs);
    }

    public static void deleteConfig(Context context, String id) {
        // Null and the local id are ignored, while an unknown id still rewrites the unchanged
        // list.
        if (id == null || WebDavConfig.LOCAL_ID.equals(id)) return;
        List<WebDavConfig> configs = loadConfigs(context);
        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).getId().equals(id)) {
                configs.remove(i);
                break;
            }
        }
        persistList(context, configs);
    }

    private static void persistList(Context context, List<WebDavConfig> list) {
        JSONArray array = new JSONArray();
        for (WebDavConfig config : list) {
            // Local entries are never stored, because loadConfigs recreates them.
            if (config.isLocal()) continue;
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", config.getId());
                obj.put("name", config.getName());
                obj.put("url", config.getUrl());
                obj.put("username", config.getUsername());
                obj.put("password", config.getPassword());
                array.put(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The whole stored array is replaced by this list.
        getPrefs(context).edit().putString(PREF_KEY, array.toString()).apply();
    }
}
