package com.cybetix.immovie.legacy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A title as a site lists it. playFrom and playUrl keep the raw CMS play fields, and playGroups
 * holds the routes parsed from them. getPlayGroups returns the item's own list, never null, so the
 * player can append the routes of other sources to it.
 */
public class VodItem {

    private String id;

    private String name;

    private String typeName;

    private String pic;

    private String remarks;

    private String year;

    private String area;

    private String actor;

    private String director;

    private String content;

    private String playFrom;

    private String playUrl;

    private List<PlayGroup> playGroups = new ArrayList<>();

    public String getId() {
        return id != null ? id : "";
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return typeName != null ? typeName : "";
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getPic() {
        return pic != null ? pic : "";
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getRemarks() {
        return remarks != null ? remarks : "";
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPlayFrom() {
        return playFrom != null ? playFrom : "";
    }

    public void setPlayFrom(String playFrom) {
        this.playFrom = playFrom;
    }

    public String getPlayUrl() {
        return playUrl != null ? playUrl : "";
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public List<PlayGroup> getPlayGroups() {
        return playGroups;
    }

    /**
     * Keeps the given list itself; null is replaced by an empty list.
     */
    public void setPlayGroups(List<PlayGroup> playGroups) {
        this.playGroups = playGroups != null ? playGroups : new ArrayList<PlayGroup>();
    }
}
