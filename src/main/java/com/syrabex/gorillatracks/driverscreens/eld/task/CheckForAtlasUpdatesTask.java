/*
 * Asks the TrackerService singleton, once per subscription, whether a device upgrade is available,
 * and emits the answer as a Boolean before completing.
 */
package com.syrabex.gorillatracks.driverscreens.eld.task;

import com.pt.sdk.TrackerService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class CheckForAtlasUpdatesTask implements ObservableOnSubscribe<Boolean> {

    public CheckForAtlasUpdatesTask() {

    }

    public static Observable<Boolean> createTask(){
        return Observable.create(new CheckForAtlasUpdatesTask());
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
        boolean upgradeAvailable = false;

        // IllegalStateException and IllegalArgumentException from the service are forwarded to
        // onError, and upgradeAvailable stays false in those cases.
        try {
            upgradeAvailable = TrackerService.getInstance().isUpgradeAvailable();
        } catch (IllegalStateException ed) {
            e.onError(ed);
        } catch (IllegalArgumentException ea) {
            e.onError(ea);
        }

        if(upgradeAvailable){
            e.onNext(true);}else{
            e.onNext(false);
        }
        e.onComplete();


    }


}
