/*
 * Home activity banner data. hasShowed starts as false unless the JSON supplies a value for it.
 */
package com.pelnodor.franchise.bean;

public class IndexActiveItem {
    public String image;
    public String link;
    public String info;
    public String flag;
    public String aid;   //跳转到某个活动
    public String joinuid;//是否已参加
    public String title;
    public String mode;
    public String share;

    public boolean hasShowed = false;
}
