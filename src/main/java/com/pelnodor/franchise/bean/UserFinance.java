/*
 * Holds the user's profile and finance summary: balances, order counts by stage, role flags and
 * medal images. Three balance fields take franchise_-prefixed JSON keys through @SerializedName;
 * the rest match their field names.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 用户信息
 */
public class UserFinance {
    public String icon;
    public String nickname;
    public String username;
    public String role_name;
    public String coupon;
    @SerializedName("franchise_balance")
    public String money;      //  余额
    public String points;
    public String wait_pay;
    public String wait_ship;
    public String wait_receipt;
    public String wait_comment;
    public String signed;
    public String apply_image;
    public String apply_url;
    /**
     * These flag and count fields are ints and read as 0 when the key is absent.
     */
    public int is_agent;
    public int is_business;
    public int is_salesman;
    public int sample_times;
    public String level_medal;
    public String level_medal_vip;
    public int is_salesman_super;
    @SerializedName("franchise_freeze_balance")
    public String freeze_money; //  冻结金额
    @SerializedName("franchise_total_withdraw")
    public String total_withdraw ; //  累计提现

}
