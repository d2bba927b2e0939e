/*
 * Brand record with display fields and the list of GoodItem products under it.
 */
package com.pelnodor.franchise.bean;

import java.util.List;

public class BrandItem {
    public String id;
    public String name;
    public String image;
    public String hot;
    public String header;
    public String desc;
    public List<GoodItem> goods;


}
