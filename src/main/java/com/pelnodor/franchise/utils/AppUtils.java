package com.pelnodor.franchise.utils;

import android.os.Environment;

import java.io.File;

public class AppUtils {
    /**
     * The public folder where the app saves pictures; it is created when missing.
     */
    public static File getAppExternalStorageDirectory() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "franchise");
        dir.mkdirs();
        return dir;
    }
}
