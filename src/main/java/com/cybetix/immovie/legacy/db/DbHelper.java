/*
 * Stores watch history and favorites in a local SQLite database, with one row per vod_id in each
 * of two tables. init must run once with a Context before getInstance returns anything but null.
 * Saves replace any row with the same vod_id and stamp update_time with the current time. The list
 * queries return rows newest first, capped by the given limit. Data methods are synchronized on
 * the one instance, so calls from different threads run one at a time.
 */
package com.cybetix.immovie.legacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cybetix.immovie.legacy.model.FavoriteItem;
import com.cybetix.immovie.legacy.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "immovie_legacy.db";
    /**
     * Raising this number triggers onUpgrade, which drops both tables and loses all stored rows.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_HISTORY = "history";
    private static final String TABLE_FAVORITE = "favorite";

    private static DbHelper sInstance;

    /**
     * Keeps the application context rather than the caller's, so a passed activity is not
     * retained; calls after the first are ignored.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context.getApplicationContext());
        }
    }

    /**
     * Returns null until init has run.
     */
    public static synchronized DbHelper getInstance() {
        return sInstance;
    }

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // vod_id is the primary key, so each title has at most one history row, holding its latest
        // episode and position.
        String createHistory = "CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY + " (" +
                "vod_id TEXT PRIMARY KEY, " +
                "vod_name TEXT, " +
                "vod_pic TEXT, " +
                "source_name TEXT, " +
                "source_api TEXT, " +
                "episode_index INTEGER, " +
                "episode_name TEXT, " +
                "play_url TEXT, " +
                "position_ms INTEGER, " +
                "duration_ms INTEGER, " +
                "update_time INTEGER" +
                ");";
        db.execSQL(createHistory);

        String createFavorite = "CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITE + " (" +
                "vod_id TEXT PRIMARY KEY, " +
                "vod_name TEXT, " +
                "vod_pic TEXT, " +
                "source_name TEXT, " +
                "source_api TEXT, " +
                "remarks TEXT, " +
                "update_time INTEGER" +
                ");";
        db.execSQL(createFavorite);
    }

    /**
     * Drops and recreates both tables on any version change, so no data survives an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE);
        onCreate(db);
    }

    /**
     * Inserts or replaces the row for this vod_id and ignores a null item or an empty id.
     * update_time is set here rather than taken from the item, so a saved title moves to the top
     * of getHistoryList.
     */
    public synchronized void saveHistory(HistoryItem item) {
        if (item == null || item.getVodId().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("vod_id", item.getVodId());
        values.put("vod_name", item.getVodName());
        values.put("vod_pic", item.getVodPic());
        values.put("source_name", item.getSourceName());
        values.put("source_api", item.getSourceApi());
        values.put("episode_index", item.getEpisodeIndex());
        values.put("episode_name", item.getEpisodeName());
        values.put("play_url", item.getPlayUrl());
        values.put("position_ms", item.getPositionMs());
        values.put("duration_ms", item.getDurationMs());
        values.put("update_time", System.currentTimeMillis());
        db.insertWithOnConflict(TABLE_HISTORY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when the id is null or empty, when no row matches, or when any error is thrown
     * while reading.
     */
    public synchronized HistoryItem getHistory(String vodId) {
        if (vodId == null || vodId.isEmpty()) return null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_HISTORY, null, "vod_id = ?", new String[]{vodId}, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    HistoryItem item = new HistoryItem();
                    item.setVodId(cursor.getString(cursor.getColumnIndex("vod_id")));
                    item.setVodName(cursor.getString(cursor.getColumnIndex("vod_name")));
                    item.setVodPic(cursor.getString(cursor.getColumnIndex("vod_pic")));
                    item.setSourceName(cursor.getString(cursor.getColumnIndex("source_name")));
                    item.setSourceApi(cursor.getString(cursor.getColumnIndex("source_api")));
                    item.setEpisodeIndex(cursor.getInt(cursor.getColumnIndex("episode_index")));
                    item.setEpisodeName(cursor.getString(cursor.getColumnIndex("episode_name")));
                    item.setPlayUrl(cursor.getString(cursor.getColumnIndex("play_url")));
                    item.setPositionMs(cursor.getLong(cursor.getColumnIndex("position_ms")));
                    item.setDurationMs(cursor.getLong(cursor.getColumnIndex("duration_ms")));
                    item.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                    return item;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Throwable t) {
            // any failure is reported as no history
        }
        return null;
    }

    /**
     * Returns at most limit rows, newest update_time first; the limit is passed as text to the
     * query's LIMIT clause. Unlike getHistory, query errors reach the caller.
     */
    public synchronized List<HistoryItem> getHistoryList(int limit) {
        List<HistoryItem> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_HISTORY, null, null, null, null, null, "update_time DESC", String.valueOf(limit));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    HistoryItem item = new HistoryItem();
                    item.setVodId(cursor.getString(cursor.getColumnIndex("vod_id")));
                    item.setVodName(cursor.getString(cursor.getColumnIndex("vod_name")));
                    item.setVodPic(cursor.getString(cursor.getColumnIndex("vod_pic")));
                    item.setSourceName(cursor.getString(cursor.getColumnIndex("source_name")));
                    item.setSourceApi(cursor.getString(cursor.getColumnIndex("source_api")));
                    item.setEpisodeIndex(cursor.getInt(cursor.getColumnIndex("episode_index")));
                    item.setEpisodeName(cursor.getString(cursor.getColumnIndex("episode_name")));
                    item.setPlayUrl(cursor.getString(cursor.getColumnIndex("play_url")));
                    item.setPositionMs(cursor.getLong(cursor.getColumnIndex("position_ms")));
                    item.setDurationMs(cursor.getLong(cursor.getColumnIndex("duration_ms")));
                    item.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                    list.add(item);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Deleting an id that has no row changes nothing; a null id is ignored.
     */
    public synchronized void deleteHistory(String vodId) {
        if (vodId == null) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_HISTORY, "vod_id = ?", new String[]{vodId});
    }

    public synchronized void clearAllHistory() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_HISTORY, null, null);
    }

    /**
     * Re-adding an existing favorite replaces its row and refreshes update_time, which moves it to
     * the top of getFavoriteList.
     */
    public synchronized void addFavorite(FavoriteItem item) {
        if (item == null || item.getVodId().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("vod_id", item.getVodId());
        values.put("vod_name", item.getVodName());
        values.put("vod_pic", item.getVodPic());
        values.put("source_name", item.getSourceName());
        values.put("source_api", item.getSourceApi());
        values.put("remarks", item.getRemarks());
        values.put("update_time", System.currentTimeMillis());
        db.insertWithOnConflict(TABLE_FAVORITE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void removeFavorite(String vodId) {
        if (vodId == null) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_FAVORITE, "vod_id = ?", new String[]{vodId});
    }

    /**
     * Queries only the key column and returns true when a matching row exists.
     */
    public synchronized boolean isFavorite(String vodId) {
        if (vodId == null) return false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_FAVORITE, new String[]{"vod_id"}, "vod_id = ?", new String[]{vodId}, null, null, null);
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Uses the same newest-first order and limit handling as getHistoryList.
     */
    public synchronized List<FavoriteItem> getFavoriteList(int limit) {
        List<FavoriteItem> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_FAVORITE, null, null, null, null, null, "update_time DESC", String.valueOf(limit));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FavoriteItem item = new FavoriteItem();
                    item.setVodId(cursor.getString(cursor.getColumnIndex("vod_id")));
                    item.setVodName(cursor.getString(cursor.getColumnIndex("vod_name")));
                    item.setVodPic(cursor.getString(cursor.getColumnIndex("vod_pic")));
                    item.setSourceName(cursor.getString(cursor.getColumnIndex("source_name")));
                    item.setSourceApi(cursor.getString(cursor.getColumnIndex("source_api")));
                    item.setRemarks(cursor.getString(cursor.getColumnIndex("remarks")));
                    item.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                    list.add(item);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }
}
