/*
 * Rejects a pending daily log on the server and removes it locally. When subscribed, it sends an
 * approve request with the approval flag false, the log's external id, the given annotation and an
 * empty signing location. On a non-null reply it deletes the log and its entries from the database
 * and starts a background driver-data sync. It then emits one BaseResponse and completes.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.network.ApproveRequest;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.driverscreens.syncprogress.tasks.SyncDriversDataTask;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;
import java.util.Collections;

public class RejectLogTask implements ObservableOnSubscribe<BaseResponse> {

    private DailyLog mDailyLog;
    private String mAnnotation;

    private Context mContext;

    public RejectLogTask(DailyLog dailyLog, String annotation, Context context) {
        mDailyLog = dailyLog;
        mAnnotation = annotation;
        mContext = context;
    }

    public static Observable<BaseResponse> create(DailyLog dailyLog, String annotation, Context context) {
        return Observable.create(new RejectLogTask(dailyLog, annotation, context));
    }

    @Override
    public void subscribe(ObservableEmitter<BaseResponse> emitter) throws Exception {
        Object rejectResponse = NetworkProvider.getProvider().getDailyLogService().approvePendingDailyLogs
                (new ApproveRequest(false, mDailyLog.getExternalId(), mAnnotation,""));
        if (rejectResponse == null) {
            emitter.onError(new IllegalStateException("No response to reject request"));
            return;
        }
        try {
            // The log and its entries are deleted locally only after the server has replied.
            SyncDataUtils.removeDailyLogWithEntriesInDb(Collections.singletonList(mDailyLog));

            // The sync is started and not waited for. Its errors are only printed, so the reject
            // stream succeeds even if the sync fails.
            SyncDriversDataTask.createTask(mContext, false, SyncDriversDataTask.SyncTask.REJECT_LOG).subscribe(response -> { }, Throwable::printStackTrace);
            // A fresh BaseResponse is emitted; the server's reply is used only for the null check.
            emitter.onNext(new BaseResponse());
        } catch (SQLException e) {
            e.printStackTrace();
            emitter.onError(e);
            return;
        }
        emitter.onComplete();
    }
}
