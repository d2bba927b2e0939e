/*
 * A single advertisement entry: jump type, full and small image, and a target that Gson reads from
 * the JSON key link.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

public class AdvertiseDetialItem {
    public String type;//跳转类型
    public String image;//图片地址
    public String image_mini;//小图片
    @SerializedName("link")
    public String url;//跳转内链或外链


}
