/*
 * Handles the drive and break alarms scheduled by AlarmManager.setAlarm, telling them apart by the
 * id extra. Each alarm stores its message in a static field, then stops unless a non-empty auth
 * token is saved, and shows a notification only if the driver's current state in RulesHolder still
 * calls for it.
 */
package com.syrabex.gorillatracks.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

public class AlarmListerner extends BroadcastReceiver {

    /**
     * Last messages received, kept static for other code to read; they update even when no one is
     * logged in, since they are set before the token check.
     */
    public  static String sDriveExpireTimeMessage;
    public  static String sBreakExpireTimeMessage;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TL", "Alarm broadcast : " + intent.getIntExtra("id", 0));
        CredentialsHelper helper = new CredentialsHelper(context);
        if (intent.getIntExtra("id", 0) == AlarmManager.DRIVING_ALARM_REQUEST_CODE) {
            sDriveExpireTimeMessage = intent.getExtras().getString("message");
            if (helper.getAuthToken() == null || "".equals(helper.getAuthToken())) {
                return;
            }
                // The driving alarm only notifies while the state is Driving, and then also
                // records an orange DRIVING_ALARM alert.
                if (DriverState.Driving == RulesHolder.getInstance().getCurrentState()) { //if user not on break
                    NotificationManager.showNotification(context, context.getString(R.string.drive_time_expiry_message) + " " + sDriveExpireTimeMessage);
                    RulesHolder.getInstance().addGeneralAlert(ViolationType.DRIVING_ALARM, AlertSeverity.ORANGE);
                    // With the default of 4, an alarm without a drivingTime extra never plays the
                    // nagging sound; values of 3 or less do.
                    if (intent.getIntExtra("drivingTime",4) <=3)
                        DrivingFragmentHelper.alertUserWithNaggingSound(context);
                }

        } else if (intent.getIntExtra("id", 0) == AlarmManager.BREAK_ALARM_REQUEST_CODE) {
            sBreakExpireTimeMessage = intent.getExtras().getString("message");
            if (helper.getAuthToken() == null || "".equals(helper.getAuthToken())) {
                return;
            }
            // Break alarms notify in Driving or OnDuty and ignore other states; an id matching
            // neither code, including the default 0, does nothing.
            if (DriverState.Driving == RulesHolder.getInstance().getCurrentState() || DriverState.OnDuty == RulesHolder.getInstance().getCurrentState()) { //if user not on break
                NotificationManager.showNotification(context, context.getString(R.string.break_time_expiry_message) + " " + sBreakExpireTimeMessage);
            }
        }
    }
}
