/*
 * A plain holder for one history entry. String getters return "" for unset fields, and the numeric
 * fields default to 0 until set.
 */
package com.cybetix.immovie.legacy.model;

/**
 * A row of the history table: the title, its source, and the episode and position watched last.
 */
public class HistoryItem {

    private String vodId;

    private String vodName;

    private String vodPic;

    private String sourceName;

    private String sourceApi;

    /**
     * Defaults to 0, so an item whose index was never set reads the same as one pointing at index
     * 0.
     */
    private int episodeIndex;

    private String episodeName;

    /**
     * Stored as a plain string with no checks, so it may hold whatever the caller saved.
     */
    private String playUrl;

    /**
     * Defaults to 0, so an item saved without a position reports 0.
     */
    private long positionMs;

    /**
     * Also 0 when never set. A caller that divides positionMs by it has to handle 0.
     */
    private long durationMs;

    /**
     * Stays 0 until setUpdateTime is called.
     */
    private long updateTime;

    public String getVodId() {
        return vodId != null ? vodId : "";
    }

    public void setVodId(String vodId) {
        this.vodId = vodId;
    }

    public String getVodName() {
        return vodName != null ? vodName : "";
    }

    public void setVodName(String vodName) {
        this.vodName = vodName;
    }

    public String getVodPic() {
        return vodPic != null ? vodPic : "";
    }

    public void setVodPic(String vodPic) {
        this.vodPic = vodPic;
    }

    public String getSourceName() {
        return sourceName != null ? sourceName : "";
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceApi() {
        return sourceApi != null ? sourceApi : "";
    }

    public void setSourceApi(String sourceApi) {
        this.sourceApi = sourceApi;
    }

    public int getEpisodeIndex() {
        return episodeIndex;
    }

    public void setEpisodeIndex(int episodeIndex) {
        this.episodeIndex = episodeIndex;
    }

    public String getEpisodeName() {
        return episodeName != null ? episodeName : "";
    }

    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }

    public String getPlayUrl() {
        return playUrl != null ? playUrl : "";
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public long getPositionMs() {
        return positionMs;
    }

    public void setPositionMs(long positionMs) {
        this.positionMs = positionMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
