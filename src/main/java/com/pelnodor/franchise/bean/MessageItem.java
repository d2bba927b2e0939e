/*
 * Holds one message list entry; the JSON key create_time fills date, and the other keys match
 * field names.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

public class MessageItem {
    public String id;
    public String cover;
    public String title;
    public String introduce;
    @SerializedName("url")
    public String url;
    public String read;
    @SerializedName("create_time")
    public String date;
}
