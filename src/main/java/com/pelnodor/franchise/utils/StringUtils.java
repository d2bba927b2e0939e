/*
 * Small string helpers: lenient integer parsing, random alphanumeric strings and a
 * regular-expression email check.
 */
package com.pelnodor.franchise.utils;

import java.util.Random;
import java.util.regex.Pattern;

public class StringUtils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * The integer value of the text, or 0 when it is not a whole number.
     */
    public static int Str2Num(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static String createRandomString(int length) {
        // Uses java.util.Random, drawing each character uniformly from the 62 letters and digits;
        // a length of 0 or less gives an empty string.
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }
}
