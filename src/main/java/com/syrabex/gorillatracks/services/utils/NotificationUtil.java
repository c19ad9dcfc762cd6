/*
 * Builds the notification a background service shows, opening the given activity class when
 * tapped. On Android O and later it first registers the general channel, because from that version
 * a notification is shown only if its channel exists.
 */
package com.syrabex.gorillatracks.services.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.syrabex.gorillatracks.services.R;

public class NotificationUtil {

    public static final String GENERAL_CHANNEL_ID = "Shift.General";
    /**
     * A fixed id, so posting again with the same value updates the existing notification instead
     * of adding a second one.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 112;

    public static Notification getNotificationForForegroundService(Context context, Class<?> clazz) {
        Intent notificationIntent = new Intent(context, clazz);
        // With request code 0, calls for the same target class resolve to one shared PendingIntent
        // rather than a new one each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Shift General";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(GENERAL_CHANNEL_ID, name, importance);
            channel.setDescription("Channel for general notification.");
            // Creating a channel whose id already exists does not duplicate it, so this can run on
            // every call.
            manager.createNotificationChannel(channel);
        }

        // The channel id matches the one registered above; on API 26+ a mismatch would keep the
        // notification from showing.
        return new NotificationCompat.Builder(context, GENERAL_CHANNEL_ID)
                .setContentTitle("Shift")
                .setContentText("Shift is running in background.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(false).build();
    }
}
