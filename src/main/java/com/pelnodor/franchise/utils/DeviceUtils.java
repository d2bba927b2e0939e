/*
 * Returns the physical screen height in pixels from getRealMetrics, which, unlike getMetrics,
 * includes the area taken by system decorations such as the navigation bar.
 */
package com.pelnodor.franchise.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceUtils {
    /**
     * Screen height including the system bars.
     */
    public static int getRealScreenHeight(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }
}
