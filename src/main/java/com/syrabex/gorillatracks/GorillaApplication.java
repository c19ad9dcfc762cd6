/*
 * Sets up the app's process-wide services when the process starts and holds static state that
 * other screens read: the application instance, the analytics handle and the popup timestamp.
 * onCreate first initialises chat, network, database, inspection pages, rules, coordinates and
 * title matching. It then stops the sound service and starts the watchdog. If stored credentials
 * show an earlier login, it restores the user id, auth token and vehicle login data, and only
 * after that resets pending uploads and removes the old log file. canPopupNow and
 * setLastPoppedUpTimestamp together limit popups to one per 275 seconds.
 */
package com.syrabex.gorillatracks;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.app.fleetlocate.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalviren.chat.Utilities.ChatManager;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.RestAdapterHelper;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.sound.SoundServiceHelper;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;
import com.syrabex.gorillatracks.utils.inspections.InspectionPagesHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.io.File;
import java.sql.SQLException;

public class GorillaApplication extends Application
{
    private static GorillaApplication mInstance;
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Returns the instance stored at the start of onCreate; other classes use it to reach the
     * application context, as LoginActivity does when it sends its login record.
     */
    public static GorillaApplication getmInstance() {
        if (mInstance == null)
            mInstance = new GorillaApplication();
        return mInstance;
    }

    /**
     * Builds the log path from the external storage root, the "packagename" system property and
     * the app name with a "_logs" suffix. Returns true only when the file existed and was deleted;
     * any exception is logged and gives false.
     */
    private static boolean deleteOldLogIfExists() {
        int status = 0;
        try {
            final String outputFileName = mInstance.getString(R.string.app_name) + "_logs";
            File outputFile = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + System.getProperty("packagename") + "/files/logs/" + outputFileName);

            if (outputFile.exists()) {
                if (outputFile.delete()) status = 1;
            }
        } catch (Exception e) {
            ConnectionLog.e("Error deleting old log file", e.getMessage());
        }
        return status == 1;
    }


    /**
     * Starts at class-load time, so the first popup is held back for 275 seconds, just as any
     * later one is.
     */
    private static long lastPoppedUpTimestamp = System.currentTimeMillis();

    public static void setLastPoppedUpTimestamp(long lastPoppedUpTimestamp) {
        GorillaApplication.lastPoppedUpTimestamp = lastPoppedUpTimestamp;
    }

    public static boolean canPopupNow() {
        Log.d("POPUP", "Last Popped Up " + (System.currentTimeMillis() - lastPoppedUpTimestamp) + "ms ago.");
        // Example: with the timestamp set at 1,000,000 ms, a check at 1,200,000 ms sees 200,000 ms
        // and returns false, while a check at 1,275,000 ms returns true.
        return ((System.currentTimeMillis() - lastPoppedUpTimestamp) >= 275000L);
    }

    @Override
    public void onCreate() {
        // Set first because deleteOldLogIfExists and getmInstance read this static during the rest
        // of start-up.
        mInstance = this;

        ChatManager.getInstance().init(mInstance.getApplicationContext());

        // The base URL comes from the backend.host system property, or the default when it is
        // absent, with /mobile/api/ appended.
        NetworkProvider.init(System.getProperty("backend.host", "https://backend.example") + "/mobile/api/");
        DatabaseProvider.init(this, false);
        InspectionPagesHelper.init(this);
        RulesHolder.init(this);
        CoordinatesHelper.init(this);
        EnumTitleMatcher.init(this);

        SoundServiceHelper.stop(this);

        // watch dog
        EldWatchDog.init(this);

        CredentialsHelper credentialsHelper = new CredentialsHelper(this);
        if (credentialsHelper.isWasLogin()) {
            RulesHolder.getInstance().setCurrentUserId(credentialsHelper.getUserId());

            User currentUser = null;
            try {
                // On SQLException the user stays null, so the auth token is still restored below
                // but the vehicle login data is not.
                currentUser = DatabaseProvider.getInstance().getUserDao().queryForId(credentialsHelper.getUserId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            String authToken = credentialsHelper.getAuthToken();
            if (!TextUtils.isEmpty(authToken))
                NetworkProvider.getProvider().setAuthToken(authToken);
            if (null != currentUser && null != currentUser.getVehicle()) {
                NetworkProvider.getProvider().setLoginData(credentialsHelper.getUserId(), currentUser.getVehicle().getId());
            }
        }

        SyncHelper.resetPendingUpload(this);

        super.onCreate();
        deleteOldLogIfExists();

        // Capture package name in a property
        System.setProperty("packagename", getApplicationInfo().packageName);

        initializeChat();

        RestAdapterHelper.setDebug(false);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private void initializeChat() {
        Log.i("Chat", "initializing Chat... ");
    }

}
