// Stand-in for the Baidu map SDK (com.baidu.mapapi, not served by Maven); something added to the map.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {

    private Bundle mExtraInfo;

    public Bundle getExtraInfo() {
        return mExtraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        mExtraInfo = extraInfo;
    }
}
