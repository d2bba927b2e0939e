/*
 * Product card model. Gson maps id, sale_price, original_price and sale_number onto camelCase
 * fields, and the other fields keep their JSON names.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

public class GoodItem {
    @SerializedName(value = "id")
    public String goodId;
    public String name;
    public String sub_name;
    public String cover;
    @SerializedName(value = "sale_price")
    public String salePrice;
    @SerializedName(value = "original_price")
    public String originalPrice;
    @SerializedName(value = "sale_number")
    public String saleCount;
    public String unit;
    public String is_integral;
    public int got_yang;
    /**
     * isSelected has no annotation, so Gson fills it only when the JSON has a key isSelected;
     * otherwise it stays false.
     */
    public boolean isSelected;
    public String activity_icon;

    public int integral;
    public String good_attr_id;
    public String good_attr_name;

}
