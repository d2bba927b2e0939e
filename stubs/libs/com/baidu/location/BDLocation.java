// Stand-in for the Baidu location SDK (com.baidu.location, not served by Maven); a location answer. Its default values mean
// no fix: no coordinates, radius, coordinate type or city.
package com.baidu.location;

public class BDLocation {

    private double mLatitude;
    private double mLongitude;
    private float mRadius;
    private String mCoorType;
    private int mLocType;
    private String mCity;

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public String getCoorType() {
        return mCoorType;
    }

    public int getLocType() {
        return mLocType;
    }

    public String getCity() {
        return mCity;
    }
}
