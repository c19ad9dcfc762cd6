// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: a UTC date and time as the tracker reports it ("yyyy-MM-dd'T'HH:mm:ss").
package com.pt.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeParam {
    static final String KEY = "DT";

    public String date;
    public String time;

    /** The current time. */
    public DateTimeParam() {
        this(format(new Date()));
    }

    public DateTimeParam(BaseStatus status) {
        this(status.mKV.get(KEY));
    }

    DateTimeParam(String text) {
        if (text != null) {
            date = text.substring(0, text.indexOf('T'));
            time = text.substring(text.indexOf('T') + 1);
        }
    }

    static String format(Date when) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(when);
    }

    @Override
    public String toString() {
        return date + "T" + time;
    }
}
