/*
 * Formats times for display: a millisecond count as minutes and seconds, and an epoch time stamp
 * string as a date and time in the default time zone.
 */
package com.pelnodor.franchise.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Milliseconds as "mm:ss".
     */
    public static String formatTime(int millis) {
        // Integer division drops the remainder, so 125999 ms gives "02:05". Minutes never wrap
        // into hours, so 5400000 ms shows "90:00".
        int seconds = millis / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A time stamp in milliseconds as "yyyy-MM-dd HH:mm:ss".
     */
    public static String stampToDate(String millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Long.parseLong throws NumberFormatException for null or non-digit text.
        return format.format(new Date(Long.parseLong(millis)));
    }
}
