package com.cybetix.immovie.legacy.model;

/**
 * One playable episode of a route: its title and its play address, which is either a URL or a
 * play code that still has to be resolved.
 */
public class Episode {

    private String name;

    private String url;

    public Episode(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url != null ? url : "";
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
