// Stand-in for the Baidu map SDK (com.baidu.mapapi, not served by Maven); what BaiduMap.addOverlay makes an overlay of.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay createOverlay();
}
