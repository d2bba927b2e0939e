/*
 * Article list entry with id, title, subtitle, cover and creation time strings.
 */
package com.pelnodor.franchise.bean;

public class InformationItem {
    public String id;
    public String title;
    public String sub_title;
    public String cover;
    public String create_time;

}
