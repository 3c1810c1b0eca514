/*
 * A plain holder for one live channel. The constructor takes its identity, list place and source,
 * and setters fill in the logo, guide id, current programme, offline state and lines afterwards.
 * String getters return "" for unset fields.
 */
package com.cybetix.immovie.legacy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A live channel with its lines. The number is its place in the channel list, reassigned when the
 * lists of all sources are joined. An offline channel carries the reason its source gave.
 */
public class LiveChannel {

    private String id;

    /**
     * The only identity field with a setter, so it can be renumbered after construction.
     */
    private int number;

    private String name;

    private String group;

    private boolean isRadio;

    private String sourceId;

    private String sourceName;

    private String logo;

    private String epgChannelId;

    private String currentProgram;

    /**
     * False until set. setOffline and setOfflineReason are independent, so a reason can exist
     * while the flag is false.
     */
    private boolean isOffline;

    private String offlineReason;

    /**
     * Never null: it starts empty and setLines replaces null with an empty list. getLines returns
     * this list itself, so callers change the channel's lines through it.
     */
    private List<LiveLine> lines = new ArrayList<>();

    public LiveChannel(String id, int number, String name, String group, boolean isRadio,
                       String sourceId, String sourceName) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.group = group;
        this.isRadio = isRadio;
        this.sourceId = sourceId;
        this.sourceName = sourceName;
    }

    public String getId() {
        return id != null ? id : "";
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public String getGroup() {
        return group != null ? group : "";
    }

    public boolean isRadio() {
        return isRadio;
    }

    public String getSourceName() {
        return sourceName != null ? sourceName : "";
    }

    /**
     * The logo and guide id have setters but no getters in this class.
     */
    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setEpgChannelId(String epgChannelId) {
        this.epgChannelId = epgChannelId;
    }

    public String getCurrentProgram() {
        return currentProgram != null ? currentProgram : "";
    }

    public void setCurrentProgram(String currentProgram) {
        this.currentProgram = currentProgram;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    public String getOfflineReason() {
        return offlineReason != null ? offlineReason : "";
    }

    public void setOfflineReason(String offlineReason) {
        this.offlineReason = offlineReason;
    }

    public List<LiveLine> getLines() {
        return lines;
    }

    public void setLines(List<LiveLine> lines) {
        this.lines = lines != null ? lines : new ArrayList<LiveLine>();
    }
}
