/*
 * Holds one playable stream line of a channel: a label, a URL, request headers, a flag for URLs
 * that must be resolved before play, and an audio-only flag. Constructors and getters put a fixed
 * default label in place of a null label, an empty string in place of a null URL, and an empty map
 * in place of null headers, so readers never get null for these, even after a setter has stored
 * null.
 */
package com.cybetix.immovie.legacy.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LiveLine implements Serializable {

    private String label;

    private String url;

    private Map<String, String> headers;

    private boolean isDynamic;

    private boolean isAudioOnly;

    public LiveLine() {
        headers = new HashMap<>();
    }

    /**
     * Takes no headers and starts with an empty mutable map, which callers can fill through
     * getHeaders().
     */
    public LiveLine(String label, String url, boolean isDynamic, boolean isAudioOnly) {
        this.label = label != null ? label : "默认线路";
        this.url = url != null ? url : "";
        this.isDynamic = isDynamic;
        this.isAudioOnly = isAudioOnly;
        this.headers = new HashMap<>();
    }

    public LiveLine(String label, String url, Map<String, String> headers,
                    boolean isDynamic, boolean isAudioOnly) {
        this.label = label != null ? label : "默认线路";
        this.url = url != null ? url : "";
        // The given map is stored as it is, not copied, so later changes the caller makes to it
        // show through this line.
        this.headers = headers != null ? headers : new HashMap<String, String>();
        this.isDynamic = isDynamic;
        this.isAudioOnly = isAudioOnly;
    }

    public String getLabel() {
        return label != null ? label : "默认线路";
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url != null ? url : "";
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Replaces a null map lazily, for example after setHeaders(null), so callers can put entries
     * straight into the result.
     */
    public Map<String, String> getHeaders() {
        if (headers == null) {
            headers = new HashMap<>();
        }
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    public void setDynamic(boolean dynamic) {
        isDynamic = dynamic;
    }

    public boolean isAudioOnly() {
        return isAudioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        isAudioOnly = audioOnly;
    }

    /**
     * Returns the label, so string rendering of a line shows its name, or the default label when
     * none is set.
     */
    @Override
    public String toString() {
        return getLabel();
    }
}
