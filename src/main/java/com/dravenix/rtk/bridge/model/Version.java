package com.dravenix.rtk.bridge.model;

/**
 * The update server's version.json, read with Gson; the field names are the JSON keys.
 */
public class Version {
    private int versionCode;
    private String versionName;
    private String releaseDate;
    private String description;
    private String downloadUrl;

    public int getVersionCode() { return versionCode; }
    public String getVersionName() { return versionName; }
    public String getReleaseDate() { return releaseDate; }
    public String getDescription() { return description; }
    public String getDownloadUrl() { return downloadUrl; }
}
