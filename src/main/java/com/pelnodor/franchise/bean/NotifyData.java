/*
 * Holds a notification payload mapped from JSON, each field bound to its key through
 * @SerializedName, so needUid and shareState read need_uid and share_state. Being Serializable, it
 * can be put into an Intent or Bundle.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NotifyData implements Serializable {
    @SerializedName("id")
    public String id;
    @SerializedName("url")
    public String url;
    @SerializedName("type")
    public String type;
    @SerializedName("need_uid")
    public String needUid;
    @SerializedName("title")
    public String title;
    @SerializedName("describe")
    public String describe;
    @SerializedName("imgUrl")
    public String imgUrl;
    @SerializedName("token")
    public String token;
    @SerializedName("share_state")
    public String shareState;
}
