/*
 * City entry. Gson maps JSON name into city and nid into py, and keeps id under its own name.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

public class CityItem {
    @SerializedName("id")
    public  String id;  //城市Id
    @SerializedName("name")
    public String city;//城市名称
    @SerializedName("nid")
    public String py;  //城市拼音
}
