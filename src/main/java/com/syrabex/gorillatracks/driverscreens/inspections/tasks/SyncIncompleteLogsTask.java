/*
 * Runs the upload of incomplete daily logs as an Observable of BaseResponse. The emitter is handed
 * to the upload helper, and this class emits nothing itself unless a SQLException escapes from
 * that call.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.tasks;

import android.content.Context;
import android.util.Log;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.services.SyncHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;

public class SyncIncompleteLogsTask implements ObservableOnSubscribe<BaseResponse>{

    private final Context mContext;

    public SyncIncompleteLogsTask(Context context) {
        mContext = context;
    }

    public static Observable<BaseResponse> create(Context context){
        return Observable.create(new SyncIncompleteLogsTask(context));
    }

    @Override
    public void subscribe(ObservableEmitter<BaseResponse> e) throws Exception {
        try {
            Log.v("UPSYNC", "SyncIncomplete Log Task");
            // Passing the emitter lets the helper report results directly; subscribe returns as
            // soon as this call does.
            SyncHelper.uploadIncompleteDailyLogs(mContext, e);
        } catch (SQLException e1) {
            // A SQLException reaches subscribers as an error.
            e.onError(e1);
            e.onComplete();
        }
    }
}
