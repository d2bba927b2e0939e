// Stand-in for the Baidu map SDK (com.baidu.mapapi, not served by Maven); a camera change.
package com.baidu.mapapi.map;

public class MapStatusUpdate {

    final MapStatus mapStatus;

    MapStatusUpdate(MapStatus mapStatus) {
        this.mapStatus = mapStatus;
    }
}
