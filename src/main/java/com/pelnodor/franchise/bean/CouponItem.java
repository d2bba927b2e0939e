/*
 * Coupon record with validity dates, value, unit, limits and usage counts, all kept as strings for
 * callers to parse.
 */
package com.pelnodor.franchise.bean;

public class CouponItem {
    public String id;
    public String end_time;
    public String type;
    public String value;
    public String title;
    public String unit;
    public String start_time;
    public String limit;
    public String desc;
    public String quantity;
    public String number;//最大使用次数
    public String use_number;// 已领取数
    public String select_number;//可用数
    public String date_start;
    public String date_end;
    public String max_use_number;
    public String discount_model;

    public String modal;
    public String best;
    /**
     * Two selection fields exist: the boolean isSelected and the string selected. Nothing here
     * keeps them in step, so code that sets one does not change the other.
     */
    public boolean isSelected;
    public String selected;


}
