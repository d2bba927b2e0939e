/*
 * Holds one team-order good; every field, amounts included, is a string.
 */
package com.pelnodor.franchise.bean;

public class TeamOrderGoodItem {
    public String icon;
    public String name;
    public String spec;
    public String good_id;
    public String amount;
    public String total_amount;
    public String good_number;
}
