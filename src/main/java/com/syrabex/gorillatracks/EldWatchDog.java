/*
 * Brings a role activity forward when the ELD receiver reports driving or going on duty. init
 * builds one shared instance, and start and stop register and unregister it through a static flag
 * that blocks double registration. Both callbacks post to a Handler, where upActivity leaves the
 * screen alone if the top task shows the driver, login or mechanic activity. Otherwise it starts
 * the activity for Role.Driver.
 */
package com.syrabex.gorillatracks;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatracks.services.eld.EldLogicReceiver;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.utils.RoleActivityHelper;

import java.util.List;

public class EldWatchDog extends EldLogicReceiver {
    private Application mApplication;
    /**
     * Bound to the looper of the thread that constructs the instance, which is the thread that
     * calls init.
     */
    private final Handler mHandler;
    private static volatile boolean sRegistered;
    private static EldWatchDog sWatchDog;

    public EldWatchDog(Application application) {
        mApplication = application;
        mHandler = new Handler();
    }

    public static void init(Application application) {
        sWatchDog = new EldWatchDog(application);
    }

    public synchronized static void stop(Application application) {
        if (sRegistered) {
            application.unregisterReceiver(sWatchDog);
            sRegistered = false;
        }
    }
    /**
     * init must run first, because the receiver registered here is sWatchDog.
     */
    public synchronized static void start(Application application) {
        if (!sRegistered) {
            sRegistered = true;
            EldService.registerReceiverForEldData(application, sWatchDog);
        }
    }

    @Override
    protected void goDriving() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                upActivity();
            }
        });
    }

    @Override
    protected long goOnDuty() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                upActivity();
            }
        });
        // Returns 60,000 (1000 * 60) to the receiver after scheduling the check.
        return 1000 * 60;
    }

    private void upActivity() {
        ActivityManager activityManager = (ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) gives at most the top task. With an empty list, the early return is
        // skipped and the driver activity is started.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
        if (!runningTaskInfo.isEmpty() && (DriverActivity.class.getName().equals(runningTaskInfo.get(0).topActivity.getClassName())
                || LoginActivity.class.getName().equals(runningTaskInfo.get(0).topActivity.getClassName())
                || MechanicActivity.class.getName().equals(runningTaskInfo.get(0).topActivity.getClassName()))) {
            return;
        }
        RoleActivityHelper.startActivityForRole(mApplication, Role.Driver);
    }
}
