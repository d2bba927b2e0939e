/*
 * Feed entry with author icon and nickname, title, cover, time, and like, comment and share counts
 * as strings.
 */
package com.pelnodor.franchise.bean;

public class FindItem {
    public String id;
    public String icon;
    public String nickname;
    public String title;
    public String likes;
    public String comments;
    public String share;
    public String create_time;
    public String cover;
}
