/*
 * Measures and empties the app's internal and external cache directories. getTotalCacheSize adds
 * the recursive byte totals of both and formats them, while clearAllCache deletes everything under
 * each one but keeps the two directories themselves.
 */
package com.pelnodor.franchise.utils;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clearing of the app's internal and external cache folders.
 */
public class CacheDataManager {
    public static String getTotalCacheSize(Context context) {
        // Either directory may be null, for example the external one when no external storage is
        // available; getFolderSize counts that as zero.
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children are emptied before the delete call, since File.delete removes a directory
            // only when it is already empty.
            deleteContents(child);
            child.delete();
        }
    }

    /**
     * e.g. 0 gives "0K", 1536 gives "1.50KB", 3145728 gives "3.00MB".
     */
    private static String getFormatSize(long size) {
        // Zero gets its own text, "0K", rather than the "0.00B" the loop below would give.
        if (size == 0) {
            return "0K";
        }
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        // The value stops dividing at GB, so 2199023255552 bytes becomes 2048 and gives
        // "2048.00GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
    }
}
