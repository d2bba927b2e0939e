/*
 * Holds a three-level region tree as nested inner classes: a province listing its cities, and each
 * city listing its districts.
 */
package com.pelnodor.franchise.bean;

import java.util.List;

public class Province {

    public String id;
    public String name;

    public List<City> city;

    public class City {
        public String id;
        public String pid;
        public String name;

        public List<City.District> district;

        public class District {
            public String id;
            public String pid;
            public String name;
        }
    }
}
