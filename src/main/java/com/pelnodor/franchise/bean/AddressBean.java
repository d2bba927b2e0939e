/*
 * Holds four lists of address entries, one each for province, city, district and street. Each
 * entry carries an id, a pid, a name and a selection flag.
 */
package com.pelnodor.franchise.bean;

import java.util.List;

public class AddressBean {
    public List<AddressItemBean> province;
    public List<AddressItemBean> city;
    public List<AddressItemBean> district;
    public List<AddressItemBean> street;

    public static class AddressItemBean{
        public String id;
        public String pid;
        public String name;
        public boolean isSelect;
    }

}
