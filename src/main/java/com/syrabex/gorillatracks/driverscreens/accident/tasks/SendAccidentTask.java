/*
 * Wraps one accident upload in an RxJava Observable, and each subscription performs a fresh upload
 * on the subscriber's thread. The upload maps each file name listed for the accident to its local
 * File. It then converts the stored accident to its network form using the last saved time zone
 * and sends it with those files. The send result is emitted once before completing, and any
 * exception thrown along the way ends the stream with an error.
 */
package com.syrabex.gorillatracks.driverscreens.accident.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Support class handling async accident send
 */
public class SendAccidentTask implements ObservableOnSubscribe<Boolean>{
    private Context mContext;
    private Accident mAccident;

    public SendAccidentTask(Context context, Accident accident){
        mContext = context;
        mAccident = accident;
    }

    public static Observable<Boolean> create(Accident accident, Context context){
        return Observable.create(new SendAccidentTask(context, accident));
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> e) throws Exception{
        // Keyed by file name, so a name listed twice ends up as a single entry.
        Map<String, File> files = new HashMap<>();

        for(String file : com.syrabex.gorillatrack.model.network.Accident.getAllFilesList(mAccident)){
            files.put(file, FilesHelper.getFileByName(mContext, file));
        }

        e.onNext(NetworkProvider
                .getProvider()
                .getAccidentService()
                .sendAccident(com.syrabex.gorillatrack.model.network.Accident.createFromDB(mAccident,
                    new PreferencesHelper(mContext).getLastTimeZone()), files));
        e.onComplete();
    }
}
