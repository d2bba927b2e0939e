/*
 * Holds a category's id and name, both as strings.
 */
package com.pelnodor.franchise.bean;

public class OlderCategoryItem {

    public String id;
    public String name;
}
