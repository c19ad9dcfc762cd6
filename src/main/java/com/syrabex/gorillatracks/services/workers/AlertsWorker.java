/*
 * A WorkManager worker whose doWork reports success without doing further work; it also has
 * private helpers to send StateValues and to format the current date.
 */
package com.syrabex.gorillatracks.services.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrabex.gorillatrack.model.network.StateValues;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlertsWorker extends Worker {

    public AlertsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        return Result.success();
    }

    private void sendToServer(StateValues data) {
        // subscribe() with no arguments starts the request and ignores both its result and its
        // errors.
        NetworkProvider.getProvider().getAlertsService().sendAlerts(data)
                .subscribe();
    }

    private String getCurrentDate() {
        // The time comes from the calendar held by RulesHolder, not straight from the system
        // clock.
        final Date currentDate = RulesHolder.getInstance().getCalendar().getTime();
        // The pattern "kk" is hour-of-day 1–24, so 00:15 formats as "24:15:00". A new formatter
        // per call avoids sharing a SimpleDateFormat across threads.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
        return dateFormat.format(currentDate);
    }
}
