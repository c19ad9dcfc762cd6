/*
 * Uploads incomplete daily logs when subscribed and hands the emitter itself to SyncHelper, so
 * SyncHelper decides what is emitted and when the stream ends; this class emits nothing on
 * success.
 */
package com.syrabex.gorillatracks.driverscreens.driving.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.services.SyncHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;

public class UploadIncompleteLogTask implements ObservableOnSubscribe{

    private final Context mContext;

    public UploadIncompleteLogTask(Context context) {
        this.mContext = context;
    }

    public static Observable<BaseResponse> createTask(Context context){
        return Observable.create(new UploadIncompleteLogTask(context));
    }

    @Override
    public void subscribe(ObservableEmitter e) throws Exception {
        try {
            SyncHelper.uploadIncompleteDailyLogs(mContext, false, e);
        } catch (SQLException ex) {
            SyncHelper.reportLogsDeliveryFailed(mContext);
            ex.printStackTrace();
            e.onError(ex);
        }
    }
}
