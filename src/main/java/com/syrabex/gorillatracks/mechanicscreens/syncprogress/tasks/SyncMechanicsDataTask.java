/*
 * Runs a mechanic's data sync as an RxJava Observable. createTask wraps a new instance, and
 * subscribing calls subscribe. subscribe looks up the last logged-in user and stores that user's
 * id in RulesHolder. It then syncs the user's signature, the mechanic record and that mechanic's
 * vehicles, in that order. Success emits one empty BaseResponse followed by onComplete, while any
 * exception from those steps goes to onError instead.
 */
package com.syrabex.gorillatracks.mechanicscreens.syncprogress.tasks;

import android.app.Activity;
import android.content.Context;

import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.RoleActivityHelper;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class SyncMechanicsDataTask implements ObservableOnSubscribe<BaseResponse> {
    private Context mContext;

    public SyncMechanicsDataTask(Context context) {
        mContext = context;
    }

    public static Observable<BaseResponse> createTask(Context context) {
        return Observable.create(new SyncMechanicsDataTask(context));
    }

    @Override
    public void subscribe(ObservableEmitter<BaseResponse> emitter) throws Exception {
        try {
            NetworkProvider networkProvider = NetworkProvider.getProvider();

            User user = networkProvider.getLastSuccsessfulyLoginedUserOrNull();
            // With no logged-in user the context is cast to Activity and sent to its first
            // fragment, so the context must be an Activity. The method then returns without
            // calling onNext, onError or onComplete.
            if (user == null) {
                RoleActivityHelper.goToFirstFragment((Activity)mContext);
                return;
            }
            RulesHolder.getInstance().setCurrentUserId(user.getId());

            SyncDataUtils.syncUserSignature(user, mContext);

            // syncMechanic runs first, and its result is passed to the vehicle sync.
            SyncDataUtils.syncVehiclesOfMechanic(user, SyncDataUtils.syncMechanic(user));

        } catch (Exception exception) {
            emitter.onError(exception);
            return;
        }

        emitter.onNext(new BaseResponse());
        emitter.onComplete();
    }
}
