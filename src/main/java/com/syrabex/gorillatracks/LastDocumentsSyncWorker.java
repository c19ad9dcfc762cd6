/*
 * WorkManager job that uploads stored documents through SyncDataUtils.syncDocuments, using the
 * context it was built with. A normal return reports success. Any exception from the upload is
 * logged and reported as a failure result, which WorkManager does not retry.
 */
package com.syrabex.gorillatracks;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

public class LastDocumentsSyncWorker extends Worker {

    /**
     * Kept from the constructor so doWork can hand it to the sync utility.
     */
    private Context mContext;

    public LastDocumentsSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.mContext = context;
    }

    @Override
    public Result doWork() {
        try {
            Log.v("SYNC", "Syncing last documents");
            // Do the work here--in this case, syncing documents.
            SyncDataUtils.syncDocuments(mContext);
            // Indicate whether the task finished successfully with the Result
            return Result.success();
        } catch (Exception e) {
            ConnectionLog.v("SYNC", "Exception while syncing last documents: " + e.getMessage());
            e.printStackTrace();
            return Result.failure();
        }
    }
}
