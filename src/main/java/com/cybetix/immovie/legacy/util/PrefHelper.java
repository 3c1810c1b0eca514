/*
 * Wraps one private SharedPreferences file with typed getters and setters for playback settings
 * (hardware decoding and aspect ratio) and for the active source's name and API. The file is
 * always opened through the application context, so every caller reaches the same file whichever
 * Context it passes.
 */
package com.cybetix.immovie.legacy.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybetix.immovie.legacy.App;

public class PrefHelper {
    private static final String PREF_NAME = "immovie_legacy_pref";

    public static final String KEY_HARDWARE_DECODE = "key_hardware_decode";
    public static final String KEY_ASPECT_RATIO = "key_aspect_ratio";

    // 0: 16:9, 1: Match Parent, 2: 4:3, 3: Original
    public static final int RATIO_16_9 = 0;
    public static final int RATIO_MATCH_PARENT = 1;
    public static final int RATIO_4_3 = 2;
    public static final int RATIO_ORIGINAL = 3;

    public static final String KEY_ACTIVE_SOURCE_NAME = "key_active_source_name";
    public static final String KEY_ACTIVE_SOURCE_API = "key_active_source_api";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isHardwareDecode(Context context) {
        return getPrefs(context).getBoolean(KEY_HARDWARE_DECODE, false); // Default software
    }

    public static void setHardwareDecode(Context context, boolean useHardwareDecode) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following read already sees the new value.
        getPrefs(context).edit().putBoolean(KEY_HARDWARE_DECODE, useHardwareDecode).apply();
    }

    public static int getAspectRatio(Context context) {
        return getPrefs(context).getInt(KEY_ASPECT_RATIO, RATIO_16_9);
    }

    public static void setAspectRatio(Context context, int ratioIndex) {
        // There is no range check: any int is stored and is returned as-is by getAspectRatio.
        getPrefs(context).edit().putInt(KEY_ASPECT_RATIO, ratioIndex).apply();
    }

    public static String getActiveSourceName(Context context) {
        // Returns an empty string, not null, when no source has been set.
        return getPrefs(context).getString(KEY_ACTIVE_SOURCE_NAME, "");
    }

    public static void setActiveSource(Context context, String name, String api) {
        // Name and API go through one editor, so both change in a single apply.
        getPrefs(context).edit()
                .putString(KEY_ACTIVE_SOURCE_NAME, name)
                .putString(KEY_ACTIVE_SOURCE_API, api)
                .apply();
    }

    public static String getActiveSourceApi(Context context) {
        return getPrefs(context).getString(KEY_ACTIVE_SOURCE_API, "");
    }

    /**
     * For callers without a Context: the same file, reached through the application.
     */
    public static String getString(String key, String def) {
        // Passes App.getInstance() as the Context, so it needs a non-null result; otherwise
        // getPrefs throws a NullPointerException.
        return getPrefs(App.getInstance()).getString(key, def);
    }

    public static void putString(String key, String value) {
        getPrefs(App.getInstance()).edit().putString(key, value).apply();
    }
}
