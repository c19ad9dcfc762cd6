/*
 * Rx task that downloads the logged-in driver's incomplete daily logs into local storage. Each
 * subscription looks up the last logged-in user, then runs the download on the subscribing thread.
 * It emits one empty response and completes, or errors when there is no user or a database failure
 * occurs.
 */
package com.syrabex.gorillatracks.driverscreens.syncprogress.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;

public class DownloadInCompleteLogsTask implements ObservableOnSubscribe<BaseResponse> {

    private final Context mContext;

    public DownloadInCompleteLogsTask(Context context) {
        mContext = context;
    }

    public static Observable<BaseResponse> CreateTask(Context context) {
        return Observable.create(new DownloadInCompleteLogsTask(context));
    }

    @Override
    public void subscribe(ObservableEmitter<BaseResponse> e) throws Exception {
        try {
            User networkUser = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
            // The error message is "No user", not the "No login" that SyncDriverProgressFragment
            // treats as a forced logout.
            if (networkUser == null) {
                e.onError(new NullPointerException("No user"));
                return;
            }
            SyncDataUtils.downloadIncompleteDailyLogs(networkUser.getId(), mContext);
            // The response carries no data; it only signals that the download finished.
            e.onNext(new BaseResponse());
            e.onComplete();
        } catch (SQLException e1) {
            e1.printStackTrace();
            e.onError(e1);
        }
    }
}
