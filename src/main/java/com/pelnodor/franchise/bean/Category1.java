/*
 * Top tier of a three-level category tree, holding Category2 children, banners and a selection
 * flag.
 */
package com.pelnodor.franchise.bean;

import java.util.List;

public class Category1 {
    /*一级类*/
    public String id;
    public String name;
    public boolean isSelect;
    public List<Category2> item;   //二级类
    public List<CategoryBanner> banner;
}
