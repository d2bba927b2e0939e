/*
 * Middle category tier. Its children sit in item1, one level below Category1.item.
 */
package com.pelnodor.franchise.bean;

import java.util.List;

public class Category2 {
    /*二级类*/
    public String id;
    public String name;
    public List<Category3> item1;  //三级类





}
