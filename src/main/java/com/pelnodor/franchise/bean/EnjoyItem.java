/*
 * Store location record with coordinates as strings, address, opening hours and contact details.
 */
package com.pelnodor.franchise.bean;

public class EnjoyItem {
    public String id;
    public String name;
    public String cover;
    public String latitude;
    public String longitude;
    public String address;
    public String hours;
    public String link_man;
    public String link_phone;
}
