/*
 * Cart line item combining float prices, a good_number count, points and integral ints, a nested
 * Limit with buy bounds, and a selection flag.
 */
package com.pelnodor.franchise.bean;

public class CartItem {
    public String id;
    public String name;
    public float sale_price;
    public float vip_price;
    public String cover;
    public String stock;
    /**
     * Declared as Object, so Gson fills it with whatever JSON type arrives, such as a map, a list,
     * a string or a double.
     */
    public Object growth;
    public int good_number;
    public String good_attr_name;
    public String good_attr_id;
    public int points;
    public int integral;
    public Limit limit;
    public int can_buy;

    public boolean isSelect;
    public String is_integral;

    public class Limit{
        public int buy_count;
        public int min_number;
        public int max_number;
        public String content;
    }
}
