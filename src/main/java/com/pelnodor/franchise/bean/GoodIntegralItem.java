/*
 * Integral product listing with spec id and name, prices, integral cost and sales count, all
 * strings.
 */
package com.pelnodor.franchise.bean;

public class GoodIntegralItem {
     //积分商品
    public String good_attr_id;
    public String good_attr_name;
    public String id;
    public String name;
    public String sub_name;
    public String unit;
    public String cover;
    public String sale_price;
    public String original_price;
    public String integral;
    public String sale_number;

}
