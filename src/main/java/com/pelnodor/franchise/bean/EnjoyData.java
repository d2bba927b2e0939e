/*
 * Store page data: contact and address, then categories that each hold a selection flag and their
 * own GoodItem list.
 */
package com.pelnodor.franchise.bean;

import java.util.List;

public class EnjoyData {
    public String name;
    public String link_phone;
    public String address;
    public List<EnjoyCategory> list;

    public class EnjoyCategory{
        public boolean isSelect;
        public String id;
        public String name;
        public String image;
        public List<GoodItem> list;
    }
}
