/*
 * A plain holder for one storage entry. String getters return "" for unset fields, and createLocal
 * builds the fixed local entry.
 */
package com.cybetix.immovie.legacy.model;

import java.io.Serializable;

/**
 * A WebDAV server, or with isLocal the device's own storage. Serializable, as it travels to the
 * browser screen as the intent extra "config".
 */
public class WebDavConfig implements Serializable {

    /**
     * The id createLocal assigns, so code can recognise the local entry by comparing ids.
     */
    public static final String LOCAL_ID = "local";

    private String id;

    private String name;

    private String url;

    private String username;

    private String password;

    /**
     * False by default, so the no-arg constructor yields a remote entry.
     */
    private boolean isLocal;

    public WebDavConfig() {
    }

    public WebDavConfig(String id, String name, String url, String username, String password,
                        boolean isLocal) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.username = username;
        this.password = password;
        this.isLocal = isLocal;
    }

    /**
     * The local-storage entry that always heads the list. It is never stored.
     */
    public static WebDavConfig createLocal() {
        // The local entry has empty credentials, isLocal set to true, and a device path where a
        // remote entry holds a server address.
        return new WebDavConfig(LOCAL_ID, "本地存储", "/sdcard", "", "", true);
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

    public String getUrl() {
        return url != null ? url : "";
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username != null ? username : "";
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns "" rather than null when unset, so callers building credentials always get a string.
     */
    public String getPassword() {
        return password != null ? password : "";
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }
}
