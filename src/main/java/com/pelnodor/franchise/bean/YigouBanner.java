/*
 * Four public string fields, id, image, link and type, with no behavior.
 */
package com.pelnodor.franchise.bean;

/*
 轮播图
 */
public class YigouBanner {

    public String id;
    public String image;
    public String link;
    public String type;
}
