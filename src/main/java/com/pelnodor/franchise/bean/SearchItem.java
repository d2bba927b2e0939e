/*
 * Holds one search entry; every field is a string except delete_time, an Object that accepts any
 * JSON value, such as null.
 */
package com.pelnodor.franchise.bean;

/**
 * 搜索栏其他
 */
public class SearchItem {
    public String id;
    public String name;
    public String header;
    public String desc;
    public String image;
    public String total_number;
    public String supplier_id;
    public String sort;
    public String is_show;
    public String hot;
    public String introduce;
    public String create_time;
    public String update_time;
    public Object delete_time;
}
