/*
 * Writes a debug log line; String.valueOf prints a null message as "null".
 */
package com.pelnodor.franchise.utils;

import android.util.Log;

public class LogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
