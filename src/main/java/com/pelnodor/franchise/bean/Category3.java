/*
 * Leaf category tier with a name, class_id and image, and no further children.
 */
package com.pelnodor.franchise.bean;

public class Category3 {
  /*三级类*/
    public String name;
    public String class_id;
    public String image;

}
