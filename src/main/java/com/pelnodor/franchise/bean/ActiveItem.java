/*
 * Holds an int image value and a name, both public and set directly.
 */
package com.pelnodor.franchise.bean;

public class ActiveItem{
    public int image;
    public String name;


}
