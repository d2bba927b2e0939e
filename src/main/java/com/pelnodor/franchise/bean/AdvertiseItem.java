/*
 * A named ad slot: Gson fills type from ad_name and the entry list from item.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdvertiseItem {
    @SerializedName("ad_name")
    public String type;
    @SerializedName("item")
    public List<AdvertiseDetialItem> itemList;
}
