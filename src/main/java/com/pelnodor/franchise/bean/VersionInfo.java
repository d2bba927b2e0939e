/*
 * Holds app version data; JSON keys cdate, ifinstall and downfileurl map to date, ifInstall and
 * downloadUrl, while web_download_url matches directly.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 版本信息
 */
public class VersionInfo {
    @SerializedName("version")
    public String version;
    @SerializedName("cdate")
    public String date;
    @SerializedName("info")
    public String info;
    @SerializedName("ifinstall")
    public String ifInstall;
    @SerializedName("downfileurl")
    public String downloadUrl;
    public String web_download_url;
}
