// Stand-in for the Baidu search SDK (com.baidu.mapapi.search, not served by Maven); the geocode service is not rebuilt here and the
// app asks it nothing, so its listener is only kept.
package com.baidu.mapapi.search.geocode;

public class GeoCoder {

    private OnGetGeoCoderResultListener mListener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public void destroy() {
        mListener = null;
    }
}
