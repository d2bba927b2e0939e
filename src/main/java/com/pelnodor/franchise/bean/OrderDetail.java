/*
 * Holds one order's full detail as parsed from JSON: status, amounts, timestamps, shipping
 * address, countdown values, purchased goods in item and extras in give.
 */
package com.pelnodor.franchise.bean;

import java.util.List;

/**
 * 订单详情
 */
public class OrderDetail {

    public String order_sn;
    public String order_status;
    public String order_status_name;
    public String order_status_image;
    /**
     * Amounts and integral values are kept as strings, so any sum or comparison must parse them
     * first.
     */
    public String consumption_integral;
    public String order_amount_before;
    public String goods_amount;
    public String shipping_fee;
    public String insurance_fee;
    public String pay_fee;
    public String integral;
    public String coupon_money;
    public String cash_money;
    public String invoice_no;
    /**
     * Declared as Object, so each holds whatever JSON value arrived, such as null, a string or a
     * number, and needs a type check before use.
     */
    public Object confirm_time;
    public Object shipping_time;
    public Object pay_time;
    public Object pay_name;
    public Object street;
    public String add_time;
    public String consignee;
    public String province;
    public String city;
    public String district;
    public String area;
    public String address;
    public String tel;
    public String evaluation_state;
    /**
     * Boxed, so it stays null when the key is absent; the int countdown fields below default to 0
     * instead.
     */
    public Boolean invoice_info;
    public int count_down_time;
    public int count_down_flag;
    public String shipping_remark;
    public List<GoodItem> item;

    public List<Give> give;

    public class Give{
        public String good_name;
        public String good_spec_name;
        public String good_number;
        public String cover;
        public String remark;
    }

    public static class GoodItem {
        public String id;
        public String good_attr_id;
        public String name;
        public String cover;
        public String sale_price;
        public String good_spec_name;
        public String good_number;
        public String state;
        public String is_integral;
        public String integral;
        public String can_refund;
        public String can_change;
    }
}
