package com.pelnodor.franchise.utils;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtil {
    /**
     * An amount with two decimals, e.g. "12.5" gives "12.50"; an empty amount gives "0.00".
     */
    public static String numberDeal2(String number) {
        if (TextUtils.isEmpty(number)) {
            return "0.00";
        }
        return new BigDecimal(number.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
