/*
 * Schedules one-shot wake-up alarms that deliver an intent to AlarmListerner, and works out when
 * they should fire from a RulesFullResult. The two getAlertTrigger methods fill a TimeMessage with
 * a delay in milliseconds and a text, picking the largest threshold of 60, 30, 5 or 2 minutes
 * still left. setAlarm then schedules that delay from now under a request code that AlarmListerner
 * uses to tell the drive and break alarms apart.
 */
package com.syrabex.gorillatracks.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.utils.models.TimeMessage;

public class AlarmManager {

    /**
     * Also used as PendingIntent request codes, so a new alarm with the same code addresses the
     * same PendingIntent and replaces its earlier alarm.
     */
    public static int DRIVING_ALARM_REQUEST_CODE = 512;
    public static int BREAK_ALARM_REQUEST_CODE = 513;

    @SuppressLint("NewApi")
    static public void setAlarm(Context context, int aDriveAlarmRequestCode, TimeMessage aTimeMessage,
                                int flag , RulesFullResult result) {

        // A zero or negative delay, as produced when too little time is left, schedules nothing.
        if (aTimeMessage.triggerTime > 0) {
            android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmListerner.class);
            intent.setClass(context, AlarmListerner.class);
            intent.putExtra("id", aDriveAlarmRequestCode);
            intent.putExtra("message", aTimeMessage.message);
            // Smallest of drive, on-duty and today's cycle time left, floored at zero; for 90, 45
            // and 120 it sends 45, and any negative minimum sends 0.
            intent.putExtra("drivingTime",Math.max(0,Math.min(Math.min(result.getDriveLeftMain() , result.getOnDutyLeftMain()) , result.getCycleLeftForToday())));

                    PendingIntent am = PendingIntent.getBroadcast(context, aDriveAlarmRequestCode, intent, flag);
            // From Android 6.0 the alarm fires exactly even in Doze; 4.4 to 5.x use setExact, and
            // older versions use set, which is exact there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + aTimeMessage.triggerTime, am);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + aTimeMessage.triggerTime, am);
            } else {
                alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + aTimeMessage.triggerTime, am);
            }
        }
    }


    static public TimeMessage getAlertTriggerTime(RulesFullResult aResult, TimeMessage aTimeMessage , Context aContext) {
        String timeMessage;
        long triggerTime;
        // Time already driven: drive length minus what is left.
        long driveLength = aResult.getDriveLength() - aResult.getDriveLeftMain();

        if (aResult.getDriveLeftMain() >= 60) {
            triggerTime = aResult.getDriveLength() - 60;
            timeMessage = aContext.getString(R.string.in_one_hour);
        } else if (aResult.getDriveLeftMain() >= 30) {
            triggerTime = aResult.getDriveLength() - 30;
            timeMessage =aContext.getString(R.string.in_30_mins);
        } else if (aResult.getDriveLeftMain() >= 5) {
            triggerTime = aResult.getDriveLength() - 5;
            timeMessage = aContext.getString(R.string.in_5_mins);
        } else if (aResult.getDriveLeftMain() > 2) {
            triggerTime = aResult.getDriveLength() - 2;
            timeMessage = aContext.getString(R.string.in_2_mins);
        } else {
            triggerTime = 0;
            timeMessage = "now";
        }

        // Subtracting the time driven leaves the delay from now, driveLeftMain minus the
        // threshold: with length 660 and 100 left, 600 - 560 = 40 minutes, shown as in one hour;
        // with 2 or less left the result is zero or negative and setAlarm skips it.
        triggerTime -= driveLength;
        aTimeMessage.message = timeMessage;
        // Minutes to milliseconds: 40 becomes 2,400,000.
        aTimeMessage.triggerTime = 60L * triggerTime * 1000L;
        return aTimeMessage;
    }

    static public TimeMessage getAlertTriggerTimeForBreak(RulesFullResult aResult, TimeMessage aTimeMessage , Context aContext) {
        String timeMessage;
        long triggerTime;
        // Same scheme as the drive alert, using unrest length and unrest time left.
        long breakLength = aResult.getUnrestLength() - aResult.getUnrestMainLeft();

        if (aResult.getUnrestMainLeft() >= 60) {
            triggerTime = aResult.getUnrestLength() - 60;
            timeMessage = aContext.getString(R.string.in_one_hour);
        } else if (aResult.getUnrestMainLeft() >= 30) {
            triggerTime = aResult.getUnrestLength() - 30;
            timeMessage = aContext.getString(R.string.in_30_mins);
        } else if (aResult.getUnrestMainLeft() >= 5) {
            triggerTime = aResult.getUnrestLength() - 5;
            timeMessage = aContext.getString(R.string.in_5_mins);
        } else if (aResult.getUnrestMainLeft() >= 2) {
            triggerTime = aResult.getUnrestLength() - 2;
            timeMessage = aContext.getString(R.string.in_2_mins);
        } else {
            triggerTime = 0;
            timeMessage = "now";
        }

        triggerTime -= breakLength;
        aTimeMessage.message = timeMessage;
        // triggerTime is long, so the product is computed in long; 35 minutes left gives 5
        // minutes, or 300,000.
        aTimeMessage.triggerTime = 60 * triggerTime * 1000;
        return aTimeMessage;
    }

}
