package com.garsatix.snore.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a price text such as "US$ 14.99" into its number and the rest, and divides amounts.
 */
public class StringUtils {
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /** The text without its number: "US$ 14.99" gives "US$ ". */
    public static String replaceNumber(String text) {
        return text.replace(",", "").replaceAll(NUMBER.pattern(), "");
    }

    /** The first number in the text, "1,499.00" read as 1499; 0 when there is none. */
    public static float findFloatNumber(String text) {
        Matcher matcher = NUMBER.matcher(text.replace(",", ""));
        return matcher.find() ? Float.parseFloat(matcher.group()) : 0f;
    }

    /** dividend / divisor to two decimals, rounded half up: "14.99" / "3" gives "5.00". */
    public static String divide(String dividend, String divisor) {
        return new BigDecimal(dividend).divide(new BigDecimal(divisor), 2, RoundingMode.HALF_UP).toPlainString();
    }
}
