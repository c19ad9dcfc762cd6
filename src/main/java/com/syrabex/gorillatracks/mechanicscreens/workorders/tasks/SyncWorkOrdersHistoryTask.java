/*
 * Fetches closed work orders for the current user when a network is available. It passes the
 * emitter to SyncDataUtils.syncWorkOrdersByStatus with the CLOSED state, so that call emits the
 * Long values. With no network it completes without items, and an exception ends the stream with
 * onError rather than onComplete.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.NetworkHelper;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class SyncWorkOrdersHistoryTask implements ObservableOnSubscribe<Long> {

    private Context mContext;

    public SyncWorkOrdersHistoryTask(Context context) {
        mContext = context;
    }

    public static Observable<Long> createTask(Context context) {
        return Observable.create(new SyncWorkOrdersHistoryTask(context));
    }

    @Override
    public void subscribe(ObservableEmitter<Long> emitter) throws Exception {

        try {
            User currentUser = RulesHolder.getInstance().getCurrentUser();
            // Only this status filter differs from SyncWorkOrdersDataTask, which calls
            // syncWorkOrders without a state.
            if (NetworkHelper.isNetworkAvailable(mContext))
                SyncDataUtils.syncWorkOrdersByStatus(currentUser, mContext, emitter, WorkOrderState.CLOSED);
        } catch (Exception e) {
            emitter.onError(e);
            return;
        }
        emitter.onComplete();
    }
}
