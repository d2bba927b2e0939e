/*
 * Holds one order summary for a list: ids, status, amounts, counts and its goods.
 */
package com.pelnodor.franchise.bean;

import java.util.List;

/**
 * 订单
 */
public class OrderItem {
    public String id;
    public String type;
    public String order_sn;
    public String order_status;
    public String evaluation_state;
    public String pay_fee;
    /**
     * integral and total_number are ints and read as 0 when missing, while pay_fee and
     * goods_amount stay strings.
     */
    public int integral;
    public int total_number;
    public String goods_amount;
    public List<GoodItem> item;

    public class GoodItem {

        public String good_id;

        public String good_attr_id;

        public String is_service;

        public String state;

        public String cover;

        public String name;
        public String spec;

        public String sale_price;

        public String good_number;

        public String good_attr_name;

    }
}
