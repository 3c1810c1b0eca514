package com.cybetix.immovie.legacy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One play route of a title with its episodes. getEpisodes returns the group's own list, so
 * callers add episodes to it directly.
 */
public class PlayGroup {

    private String fromName;

    private final List<Episode> episodes = new ArrayList<>();

    public PlayGroup(String fromName) {
        this.fromName = fromName;
    }

    public String getFromName() {
        return fromName != null ? fromName : "";
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }
}
