/*
 * Holds minute-count constants and turns GMT labels in a time-zone string into UTC.
 */
package com.syrabex.gorillatracks.utils;

public class TimeUtils {
    /**
     * milliseconds for one minute
     */
    public static final int MINUTE_TO_MILLIS = 1000 * 60;
    public static final int TWO_MINUTES = 2;
    /**
     * 2 * 2 + 1 = 5 minutes.
     */
    public static final int FIVE_MINUTES = TWO_MINUTES * 2 + 1;
    /**
     * 5 * 6 = 30 minutes.
     */
    public static final int THIRTY_MINUTES = FIVE_MINUTES * 6;
    /**
     * 30 * 2 = 60 minutes.
     */
    public static final int ONE_HOUR_ = THIRTY_MINUTES * 2;

    private static final String GMT_UPPER_CASE = "GMT";
    private static final String UTC_UPPER_CASE = "UTC";

    public static String gmtToUtc(String gmtString) {
        // The whole string is upper-cased first, so "gmt-05:00" becomes "UTC-05:00"; null returns
        // an empty string.
        return ((gmtString != null) ? gmtString.toUpperCase().replaceAll(GMT_UPPER_CASE, UTC_UPPER_CASE) : "");
    }
}
