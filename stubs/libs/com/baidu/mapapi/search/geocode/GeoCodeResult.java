// Stand-in for the Baidu search SDK (com.baidu.mapapi.search, not served by Maven); an address's coordinate.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

    private LatLng mLocation;

    public LatLng getLocation() {
        return mLocation;
    }
}
