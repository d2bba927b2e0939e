/*
 * Banner entry listed under a Category1, with an image, type and url.
 */
package com.pelnodor.franchise.bean;

public class CategoryBanner {
    public String id;
    public String image;
    public String type;
    public String url;
}
