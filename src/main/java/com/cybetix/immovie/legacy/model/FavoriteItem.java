/*
 * A plain holder for one favorite entry. Each string getter returns "" for an unset field, so
 * callers need no null checks.
 */
package com.cybetix.immovie.legacy.model;

/**
 * A row of the favorite table: the title and the source it was added from.
 */
public class FavoriteItem {

    /**
     * Every string field is null until its setter is called; only the getters turn null into "".
     */
    private String vodId;

    private String vodName;

    private String vodPic;

    private String sourceName;

    private String sourceApi;

    private String remarks;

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

    public String getRemarks() {
        return remarks != null ? remarks : "";
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
