/*
 * Routes a user into the screens for their role. startActivityForRole launches DriverActivity or
 * MechanicActivity in a new task, and goToFirstFragment resets an already open one of those
 * activities to its starting fragment.
 */
package com.syrabex.gorillatracks.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderNewFragment;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

public class RoleActivityHelper {
    /**
     * Roles other than Driver and Mechanic start nothing; NEW_TASK is needed because origin may be
     * a plain Context rather than an Activity.
     */
    public static void startActivityForRole(Context origin, Role role){
        switch (role) {
            case Driver:
                Intent intent = new Intent(origin, DriverActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                origin.startActivity(intent);
                break;
            case Mechanic:
                Intent intentM = new Intent(origin, MechanicActivity.class);
                intentM.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                origin.startActivity(intentM);
                break;
        }
    }

    public static void goToFirstFragment(Activity origin) {
        // A null origin, or one that is neither activity type, is ignored.
        if(origin == null) {
            return;
        }

        if(origin instanceof DriverActivity) {
            DriverActivity activity = (DriverActivity)origin;
            activity.setMenuEnabled(true);
            // The driver path re-enables the menu, resets tab state and sets the login-flow flag
            // before showing the dashboard.
            DrivingFragmentHelper.resetTabState(origin);
            new PreferencesHelper(origin).setIsLoginFlow(true);
            activity.startFragment(DrivingFragment.getDashboard());
        } else if(origin instanceof MechanicActivity) {
            MechanicActivity activity = (MechanicActivity)origin;
            activity.setMenuEnabled(true);
            // The mechanic path gets a fresh WorkOrderNewFragment each time.
            activity.startFragment(new WorkOrderNewFragment());
        }
    }
}
