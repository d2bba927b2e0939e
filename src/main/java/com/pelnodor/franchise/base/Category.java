/*
 * Field-only data holder for a category and the goods items it contains, with no behavior.
 */
package com.pelnodor.franchise.base;

import com.pelnodor.franchise.bean.GoodItem;

import java.util.List;

public class Category {
    public String id;
    public String brand_id;
    public String name;
    public String image;
    public String header;
    public String type;
    public List<GoodItem> item;
}
