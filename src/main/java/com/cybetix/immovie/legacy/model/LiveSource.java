/*
 * A plain holder for one live source. Getters return "" for unset strings, and the two flags
 * default to true.
 */
package com.cybetix.immovie.legacy.model;

/**
 * A live TV source: the Shantou api (type "shantou_olive") or a playlist, given by url or as
 * inline content, with the User-Agent and Referer its streams need.
 */
public class LiveSource {

    private String id;

    private String name;

    private String type;

    private String url;

    private String content;

    private String userAgent;

    private String referer;

    /**
     * Both flags start true. The no-arg constructor keeps both true, and the five-argument one
     * sets only enabled, leaving includeRadio true.
     */
    private boolean enabled = true;

    private boolean includeRadio = true;

    public LiveSource() {
    }

    /**
     * content, userAgent and referer are not constructor arguments and stay unset until their
     * setters are called.
     */
    public LiveSource(String id, String name, String type, String url, boolean enabled) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.url = url;
        this.enabled = enabled;
    }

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

    /**
     * The part of the name before "|", e.g. "汕头橄榄台|地方" gives "汕头橄榄台".
     */
    public String getShortName() {
        // A name with no "|" is returned whole, trimmed. An empty name gives "", because "".split
        // returns [""]. A name starting with "|" also gives "", since the first piece is empty.
        return getName().split("\\|")[0].trim();
    }

    public String getType() {
        return type != null ? type : "";
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url != null ? url : "";
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content != null ? content : "";
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserAgent() {
        // "" when unset, so callers can test isEmpty() before adding the header.
        return userAgent != null ? userAgent : "";
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getReferer() {
        return referer != null ? referer : "";
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isIncludeRadio() {
        return includeRadio;
    }

    public void setIncludeRadio(boolean includeRadio) {
        this.includeRadio = includeRadio;
    }
}
