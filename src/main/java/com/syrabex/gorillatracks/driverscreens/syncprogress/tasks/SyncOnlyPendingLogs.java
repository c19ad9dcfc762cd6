/*
 * Rx task that downloads the server's pending daily logs and merges them into local storage for
 * the current driver. On success it posts a sticky PendingLogsEvent, then emits one empty response
 * and completes. It errors on a null download or a database failure.
 */
package com.syrabex.gorillatracks.driverscreens.syncprogress.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatracks.eventbus.PendingLogsEvent;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;

public class SyncOnlyPendingLogs implements ObservableOnSubscribe<BaseResponse> {

    private final Context mContext;

    public SyncOnlyPendingLogs(Context context) {
        mContext = context;
    }

    public static Observable<BaseResponse> createTask(Context context) {
        return Observable.create(new SyncOnlyPendingLogs(context));
    }

    @Override
    public void subscribe(ObservableEmitter<BaseResponse> e) throws Exception {
        // Not inside the try: an exception from the download leaves subscribe, and
        // Observable.create passes it to onError.
        DailyLog[] networkLogs = NetworkProvider.getProvider().getDailyLogService().downloadPendingDailyLogs();
        if (networkLogs == null) {
            e.onError(new RuntimeException("No logs"));
            return;
        }
        // The day list is logged with a trailing comma, for example "X,Y,".
        ConnectionLog.d("CONNECTION", "Pending logs : Size-" + networkLogs.length);
        StringBuilder days = new StringBuilder();
        for (DailyLog item : networkLogs) {
            days.append(item.getDay() + ",");
        }
        ConnectionLog.d("CONNECTION", "Pending logs : Days-" + days);
        try {
            // Uses the user id already held in RulesHolder rather than looking up the logged-in
            // user, so that id must be set before subscribing.
            SyncDataUtils.syncPendingLogs(RulesHolder.getInstance().getCurrentUserId(), networkLogs);
            // Sticky, so subscribers that register after this sync still receive the event.
            EventBus.getDefault().postSticky(new PendingLogsEvent());
        } catch (SQLException e1) {
            // On a database failure no event is posted and no response is emitted.
            e.onError(e1);
            return;
        }
        e.onNext(new BaseResponse());
        e.onComplete();
    }
}
