/*
 * Static helpers that turn Calendar and Date values into the text forms the app shows or keys on:
 * yyyy-MM-dd strings, US month and weekday labels, 12-hour clock times and hours-and-minutes
 * durations, plus parsing yyyy-MM-dd back. Several helpers start from RulesHolder's calendar, so
 * their zone follows that calendar, while getZeroTimeDate, getCurrentDateTimeString and the HH:mm
 * formatter use the device default. Times kept as minutes since midnight, as in EldDocument, go
 * through getFormattedTime.
 */
package com.syrabex.gorillatracks.services.rules;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatracks.services.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static java.util.Calendar.AM_PM;
import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

public class DateFormatter {
    public static final int LAST_SEVEN_DAYS = -7;
    public static final int LAST_FOURTEEN_DAYS = -14;
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DEFAULT_DATE_TIME_FORMAT ="%s %s, %s";


    /**
     * Expects "yyyy-MM-dd"; the time is cleared to midnight first, then year, month and day are
     * set, with the month moved to Calendar's zero-based index, so "03" becomes 2. A null string
     * or a non-numeric part is caught and logged, and the calendar comes back with only the fields
     * set before the failure; fewer than three parts throws ArrayIndexOutOfBoundsException to the
     * caller.
     */
    public static Calendar getDateFromDateStr(String str) {
        Calendar calendar = RulesHolder.getInstance().getCalendar();
        try {
            String[] spl = str.split("-");
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.YEAR, Integer.parseInt(spl[0], 10));
            calendar.set(Calendar.MONTH, Integer.parseInt(spl[1], 10) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(spl[2], 10));
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    public static String getFormattedDate(Calendar calendar) {
        StringBuilder builder = new StringBuilder();
        builder.append(calendar.get(YEAR)).append("-");
        // MONTH is zero-based, so 1 is added, and a single digit gets a leading zero, making March
        // "03".
        if (calendar.get(MONTH) + 1 < 10) {
            builder.append("0");
        }
        builder.append(calendar.get(MONTH) + 1).append("-");
        if (calendar.get(DAY_OF_MONTH) < 10) {
            builder.append("0");
        }
        builder.append(calendar.get(DAY_OF_MONTH));
        return builder.toString();
    }

    public static String getDayOfWeek(Calendar calendar, Context context) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so the resource array needs seven names
        // starting with Sunday.
        return context.getResources().getStringArray(R.array.day_of_week)[calendar.get(DAY_OF_WEEK)-1];
    }

    public static String getFormattedDate(Calendar calendar, Context context) {
        StringBuilder builder = new StringBuilder();
        // The zero-based MONTH indexes the month array directly, so it needs twelve entries
        // beginning with January.
        builder.append(context.getResources().getStringArray(R.array.month)[calendar.get(MONTH)]).append(" ");
        if (calendar.get(DAY_OF_MONTH) < 10) {
            builder.append("0");
        }
        builder.append(calendar.get(DAY_OF_MONTH));
        return builder.toString();
    }

    public static String getCurrentDateTimeString() {
        Calendar cal = Calendar.getInstance();
        // Uses the device's default zone and locale, unlike the helpers built on RulesHolder's
        // calendar.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
    }

    /**
     * time is minutes since midnight: for 810, hour is 13 and minute 30, the calendar's 12-hour
     * HOUR is 1 with PM, giving "01:30 PM"; for 0, HOUR is 0 and is shown as 12, giving "12:00
     * AM".
     */
    public static String getFormattedTime(long time){
    	int hour = (int) (time / 60);
        int minute = (int) (time - hour * 60);

        Calendar calendar = RulesHolder.getInstance().getCalendar();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(HOUR_OF_DAY, hour);
        calendar.set(MINUTE, minute);
        if (calendar.get(HOUR) == 0) {
            hour = 12;
        } else {
            hour = calendar.get(HOUR);
        }
        StringBuilder builder = new StringBuilder();
        if (hour < 10) {
            builder.append("0");
        }
        builder.append(hour).append(":");
        if (minute < 10) {
            builder.append("0");
        }
        builder.append(minute).append(" ").append(calendar.get(AM_PM) == 0 ? "AM" : "PM");
        return builder.toString();
    }

    public static String convertMinutesToTimeString(long time){
        // Negative durations show as "00:00"; 125 gives "02:05", and hours are not capped, so 6000
        // gives "100:00".
        if(time<0) time=0;
        int hour = (int) (time / 60);
        int minute = (int) (time - hour * 60);
        
        StringBuilder builder = new StringBuilder();
        if (hour < 10) {
            builder.append("0");
        }
        builder.append(hour).append(":");
        if (minute < 10) {
            builder.append("0");
        }
        builder.append(minute);
        return builder.toString();
    }

    public static String convertIndexToTime(int index, int x_value){
    	// The index is scaled by x_value minutes: index 4 with x_value 15 is 60 minutes, shown as
    	// "01:00 AM".
    	return getFormattedTime(index * x_value);
    }

    public static String getDateFormatForTextView(Calendar calendar) {
        StringBuilder builder = new StringBuilder();
        if (calendar.get(MONTH) + 1 < 10) {
            builder.append("0");
        }
        builder.append(calendar.get(MONTH) + 1).append("/");
        if (calendar.get(DAY_OF_MONTH) < 10) {
            builder.append("0");
        }
        builder.append(calendar.get(DAY_OF_MONTH)).append("/").append(calendar.get(YEAR));
        return builder.toString();
    }

    public static String getFullDateAndTimeFormat(Calendar calendar) {
        StringBuilder builder = new StringBuilder();
        // Hour 0 on the 12-hour clock, noon or midnight, is shown as 12; the result reads
        // "MM/dd/yyyy hh:mm AM" or PM.
        int hour = calendar.get(HOUR) == 0 ? 12 : calendar.get(HOUR);
        int minute = calendar.get(MINUTE);
        if (hour < 10) {
            builder.append("0");
        }
        builder.append(hour).append(":");
        if (minute < 10) {
            builder.append("0");
        }
        builder.append(minute).append(" ").append(calendar.get(AM_PM) == 0 ? "AM" : "PM");
        return getDateFormatForTextView(calendar) + " " + builder.toString();
    }

    public static String formatDateAndTimeWithOptionalTimeZone(EldDocument document, Context context) {
        return formatDateAndTimeWithOptionalTimeZone(document,context,false);
    }

    public static String formatDateAndTimeWithOptionalTimeZone(EldDocument document, Context context, boolean withoutTimeZone) {
        Calendar c = getDateFromDateStr(document.getDay());
        String year = ""+c.get(Calendar.YEAR);
        String day = DateFormatter.getFormattedDate(c,context);
        String time = DateFormatter.getFormattedTime(document.getTime());
        // The zone is appended after the time only when withoutTimeZone is false and the
        // document's zone differs from the last zone stored in preferences; the pieces fill
        // DEFAULT_DATE_TIME_FORMAT as year, month name with padded day, then time.
        return withoutTimeZone || new PreferencesHelper(context).getLastTimeZone().equals(document.getTimeZone()) ? String.format(DEFAULT_DATE_TIME_FORMAT, year, day, time): String.format(DEFAULT_DATE_TIME_FORMAT, year, day, String.format("%s %s", time, document.getTimeZone()));
    }

    public static String getDayOfTheWeekAndDate(Calendar calendar) {
        String pattern = "EEEE MMM, d";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // From API 18 the skeleton is turned into the best US pattern, which may reorder its
            // fields; older devices use the pattern as written.
            pattern = DateFormat.getBestDateTimePattern(Locale.US, pattern);
        }
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    public static String getDateForLogs(String dateString) {
        String pattern = "EEEE MMM, d";
        // Parsed in the device default zone; a string that does not parse is logged and startDate
        // becomes null.
        java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate;
        try {
            startDate = df.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            startDate = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pattern = DateFormat.getBestDateTimePattern(Locale.US, pattern);
        }
        return new SimpleDateFormat(pattern, Locale.US).format(startDate.getTime());
    }

    public static String getDateForPdf(Calendar calendar) {
        Locale locale = Locale.getDefault();
        return new SimpleDateFormat("dd-MMM-yy", locale).format(calendar.getTime());
    }

    public static Calendar getEightDaysWindowCalendar(){
        Calendar calendar = RulesHolder.getInstance().getCalendar();
        // Seven days back plus today spans eight days.
        calendar.add(DAY_OF_YEAR, LAST_SEVEN_DAYS);
        return calendar;
    }

    public static String getEightDaysWindowDateString() {
        return getFormattedDate(getEightDaysWindowCalendar());
    }

    /**
     * Truncates to midnight in the device default zone, so any two Dates on the same local day
     * compare equal.
     */
    public static Date getZeroTimeDate(Date date) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    public static Boolean isToday(String selectedDay) {
        // Both sides are cut to midnight before comparing, so any time on the same day counts as
        // today.
        return getZeroTimeDate(getDateFromDateStr(selectedDay).getTime()).equals(getZeroTimeDate(new Date()));
    }

    public static String getFormattedDateForEldDate(Calendar calendar) {
        StringBuilder builder = new StringBuilder();
        builder.append(calendar.get(YEAR)).append("-");

        if (calendar.get(MONTH) + 1 < 10) {
            builder.append("0");
        }

        builder.append(calendar.get(MONTH) + 1).append("-");

        if (calendar.get(DAY_OF_MONTH) < 10) {
            builder.append("0");
        }
        builder.append(calendar.get(DAY_OF_MONTH));

        return builder.toString();
    }

    public static String getFourteenDaysWindowDateString() {
        return getFormattedDate(DateFormatter.getFourteenDaysWindowCalendar());
    }

    public static Calendar getFourteenDaysWindowCalendar(){
        Calendar calendar = RulesHolder.getInstance().getCalendar();
        // Moves the calendar fourteen days back; getFourteenDaysWindowDateString turns it into the
        // yyyy-MM-dd start of that window.
        calendar.add(DAY_OF_YEAR, LAST_FOURTEEN_DAYS);
        return calendar;
    }

    /**
     * Returns only the 24-hour time "HH:mm" in the device default zone, not a date.
     */
    public static String getFormattedDate(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());

        return sdf.format(date);
    }

}
