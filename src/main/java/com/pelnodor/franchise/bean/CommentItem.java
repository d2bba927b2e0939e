/*
 * Product review entry. JSON good_spec_name lands in spec, and grade, times and images stay
 * strings for callers to parse.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

public class CommentItem {
    public String id;
    public String nickname;
    public String icon;
    public String content;
    @SerializedName("good_spec_name")
    public String spec;
    public String grade;
    public String create_time;
    public String cover;
    public String images;


}
