/*
 * Fetches firmware details from the backend for one fixed device model string and emits the
 * version as a String. It completes with no item when the response or its version is null.
 */
package com.syrabex.gorillatracks.driverscreens.eld.task;

import com.syrabex.gorillatrack.model.network.FirmwareDetails;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class CheckVersionTask implements ObservableOnSubscribe<String> {

    public CheckVersionTask() {

    }

    public static Observable<String> createTask(){
        return Observable.create(new CheckVersionTask());
    }

    @Override
    public void subscribe(ObservableEmitter<String> e) throws Exception {

        // executeCall returns the body directly, so the request runs synchronously on the
        // subscribing thread; any exception it throws reaches onError through Observable.create.
        FirmwareDetails details = NetworkProvider.getProvider().executeCall(NetworkProvider.getProvider().getSimmaFirmwareVersionCheckServiceWithToken().isfirmwareUpdateNeeded("PRIME8_COMPACT"));


        if (details != null && details.getFirmwareVersion() !=null) {


            e.onNext(String.valueOf(details.getFirmwareVersion()));
        }
        e.onComplete();

    }


}
