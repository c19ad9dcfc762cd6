/*
 * Posts the app's single notification with a given message. Tapping it opens DriverActivity when
 * an auth token exists and LoginActivity otherwise. On Android O and later a high-importance
 * channel is created before posting. The id is fixed at 10, so each call replaces the previous
 * notification.
 */
package com.syrabex.gorillatracks.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.LoginActivity;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

public class NotificationManager {
    /**
     * Builder and channel use the same id so the notification is posted on the channel created
     * below.
     */
    static final String GENERAL_CHANNEL_ID = "Shift.General";

    public static void showNotification(Context context, final String message) {
        Intent launchIntent;
        if (NetworkProvider.getProvider().getAuthToken() != null) {
            launchIntent = new Intent(context, DriverActivity.class);
        } else {
            launchIntent = new Intent(context, LoginActivity.class);
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the top instead
        // of stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                launchIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, GENERAL_CHANNEL_ID);

        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // Only the default sound is applied; vibration and lights keep their builder defaults.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setContentText(message);
        mBuilder.setContentTitle("Shift");
        mBuilder.setContentIntent(contentIntent);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle("");
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(
                    GENERAL_CHANNEL_ID, "Shift General", importance);
            mChannel.setDescription("Channel for general notification.");

            // Creating a channel whose id already exists is allowed by the platform, so this can
            // repeat on every call.
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Notification build = mBuilder.build();
        // AUTO_CANCEL removes the notification once the user taps it.
        build.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(10, build);
    }
}
