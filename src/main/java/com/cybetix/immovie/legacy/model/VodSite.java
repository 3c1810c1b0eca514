package com.cybetix.immovie.legacy.model;

/**
 * One video site of the source list: a display name such as "暴风|点播", its type ("1" for a CMS
 * site, "jianpian" or "dashixiong" for the two special services) and its API address.
 */
public class VodSite {

    private String name;

    private String type;

    private String api;

    private boolean enabled = true;

    public VodSite() {
    }

    public VodSite(String name, String type, String api, boolean enabled) {
        this.name = name;
        this.type = type;
        this.api = api;
        this.enabled = enabled;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type != null ? type : "";
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApi() {
        return api != null ? api : "";
    }

    public void setApi(String api) {
        this.api = api;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
