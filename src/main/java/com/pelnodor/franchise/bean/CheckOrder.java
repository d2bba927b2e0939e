/*
 * Checkout summary: the CartItem goods, CouponItem lists for coupons, cash and express, the
 * AddressItem destination, shipping fees, totals and integral counts. Totals and fees are doubles,
 * but cash, discounts and insurance are strings that callers must parse.
 */
package com.pelnodor.franchise.bean;

import java.util.List;

public class CheckOrder {

    public List<CartItem> goods_list;
    public double total_amount;
    public List<CouponItem> coupon_lists;
    public List<CouponItem> cash_list;
    public String cash_money;
    public String coupon_discount;
    public String gift_integral;
    public AddressItem user_address;
    public boolean free_express;
    public double shipping_fee;
    public double shipping_fee_quick;
    public String shipping_fee_remark;
    public List<CouponItem> express_coupon;
    public String insurance_fee;
    public UserInfo user_info;
    public double final_total_amount;
    public int total_integral;
    public List<GiveInfo> give; //随产品赠送的商品，可能为空

    /**
     * The inner classes are non-static, so building one by hand needs an enclosing CheckOrder
     * instance.
     */
    public class UserInfo{
        public String id;
        public String points;
    }

    public class GiveInfo{
        public String title;
        public String number;
        public Product product;
    }

    public class Product{
        public String spec;
        public String cover;
    }
}
