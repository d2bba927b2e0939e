// Stand-in for the Baidu location SDK (com.baidu.location, not served by Maven); there is no location service here, so start()
// reports one answer without a fix (BDLocation's defaults) to the listeners, on the main thread, unless stop() comes first.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDAbstractLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mLocOption = new LocationClientOption();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mReport = new Runnable() {
        @Override
        public void run() {
            BDLocation noFix = new BDLocation();
            for (BDAbstractLocationListener listener : mListeners) {
                listener.onReceiveLocation(noFix);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        mListeners.add(listener);
    }

    public LocationClientOption getLocOption() {
        return mLocOption;
    }

    public void setLocOption(LocationClientOption locOption) {
        mLocOption = locOption;
    }

    public void start() {
        mHandler.post(mReport);
    }

    public void stop() {
        mHandler.removeCallbacks(mReport);
    }
}
