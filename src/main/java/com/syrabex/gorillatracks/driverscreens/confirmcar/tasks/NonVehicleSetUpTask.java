/*
 * Sets up a session without a real vehicle. On subscription it takes the last successfully
 * logged-in user, refreshes trailers through RulesHolder, and records that user's dummy vehicle in
 * today's daily log. It then emits an empty BaseResponse and completes. Everything runs
 * synchronously on the subscribing thread. When no user is found it logs and signals an error.
 */
package com.syrabex.gorillatracks.driverscreens.confirmcar.tasks;

import android.util.Log;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment;
import com.syrabex.gorillatracks.driverscreens.confirmcar.VehicleHelper;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class NonVehicleSetUpTask implements ObservableOnSubscribe<BaseResponse> {

    public static Observable<BaseResponse> createTask() {
        return Observable.create(new NonVehicleSetUpTask());
    }
    @Override
    public void subscribe(final ObservableEmitter<BaseResponse> emitter) throws Exception {

        User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
        if (user == null) {
            Log.d(ConfirmCarFragment.class.getSimpleName(), "user is null");
            emitter.onError(null);
            return;
        }
        RulesHolder.getInstance().updateTrailers();
        // VehicleHelper writes nothing unless RulesHolder's current user has a vehicle and a log
        // for today exists. Either way, this task still reports success.
        VehicleHelper.updateVehicleIdInLog(user.getmDummyVehicle());
        emitter.onNext(new BaseResponse());
        emitter.onComplete();

    }


    /**
     * Moves the driver to OffDuty only from Driving or SleepingBerth. All other states are left as
     * they are.
     */
    private void checkCurrentStateAndUpdateEntry() {
        DriverState state = RulesHolder.getInstance().getCurrentState();
        if (state == DriverState.Driving || state == DriverState.SleepingBerth) {
            RulesHolder.getInstance().setCurrentState(DriverState.OffDuty);
        }
    }

}
