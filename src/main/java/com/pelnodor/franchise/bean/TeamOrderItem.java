/*
 * Holds one team order row; amounts, time and status names are all kept as strings.
 */
package com.pelnodor.franchise.bean;

public class TeamOrderItem {

    public String id;
    public String experience_name;
    public String order_number;
    public String total_amount;
    public String amount;
    public String create_time;
    public String order_status_name;
    public String settlement_name;

}
