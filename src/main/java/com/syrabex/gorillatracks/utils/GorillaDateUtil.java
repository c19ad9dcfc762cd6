package com.syrabex.gorillatracks.utils;

import android.content.Context;

import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class GorillaDateUtil {
    /**
     * Returns whole days from date1 to date2, both "yyyy-MM-dd" and parsed in UTC so that
     * daylight-saving changes do not shift the result. It is negative when date2 is earlier and
     * 0 if either fails to parse. Partial days
     * truncate toward zero.
     */
    public static long getDaysBetweenDates(String date1, String date2) {
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
        myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date convertedCurrentDate = myFormat.parse(date1);
            Date convertedFinalDate = myFormat.parse(date2);
            long diff = convertedFinalDate.getTime() - convertedCurrentDate.getTime();
            System.out.println("Days: " + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));

            return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Formats epoch millis as "yyyy-MM-dd" in the last stored time zone, or the device zone when
     * none is stored. Returns "xx" if anything throws.
     */
    public static String timstampToDate(Context appContext, long zstamp) {
        String lastDate = "xx";
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date netDate = (new Date(zstamp));
            TimeZone tz = TimeZone.getDefault();
            PreferencesHelper mPref = new PreferencesHelper(appContext);
            if (mPref.getLastTimeZone() != null && mPref.getLastTimeZone().length() > 0) {
                tz = TimeZone.getTimeZone(mPref.getLastTimeZone());
            }
            dateFormat.setTimeZone(tz);
            return dateFormat.format(netDate);
        } catch (Exception x) {
        }
        return lastDate;
    }
}
