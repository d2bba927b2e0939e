/*
 * Simple pair of an id and a name, both strings.
 */
package com.pelnodor.franchise.bean;

public class FindClass {
    public String id;
    public String name;
}
