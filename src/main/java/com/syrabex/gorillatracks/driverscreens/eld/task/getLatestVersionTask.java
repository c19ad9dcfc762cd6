/*
 * Asks the supplied EldManager for the latest firmware version and emits it as a single String, or
 * completes empty when the manager returns null.
 */
package com.syrabex.gorillatracks.driverscreens.eld.task;

import android.content.Context;

import com.iosix.eldblelib.EldManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class getLatestVersionTask implements ObservableOnSubscribe<String> {
    private final Context mContext;
    private final EldManager mEldManager;

    public getLatestVersionTask(Context context, EldManager eldManager) {
        this.mContext = context;
        mEldManager = eldManager;
    }

    public static Observable<String> createTask(Context context, EldManager eldManager){
        return Observable.create(new getLatestVersionTask(context, eldManager));
    }

    @Override
    public void subscribe(final ObservableEmitter<String> emitter) throws Exception {

        // Called synchronously inside subscribe, so it runs on whatever scheduler the subscriber
        // picks; an exception it throws becomes onError.
        String latestVersion = mEldManager.CheckFirmwareUpdate();
        if(latestVersion !=null){
            emitter.onNext(latestVersion);
        }
        emitter.onComplete();
    }
}
