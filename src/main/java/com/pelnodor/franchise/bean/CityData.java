/*
 * City lists: Gson reads hot cities from the key hotcity and the full list from the key city.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CityData {
    @SerializedName("hotcity")
    public List<CityItem> hotCity;     //热门城市
    @SerializedName("city")
    public List<CityItem> city;        //全部城市
}
