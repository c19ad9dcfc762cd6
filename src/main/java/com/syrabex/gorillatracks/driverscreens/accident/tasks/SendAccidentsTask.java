/*
 * Uploads a list of accidents one after another inside an RxJava Observable, stopping at the first
 * one that cannot go out. For each accident the stored row is reloaded, and only a row still
 * flagged for resend is uploaded with its files and the last saved time zone. A successful upload
 * clears the flag in the database and emits true. An empty list completes at once without emitting
 * anything.
 */
package com.syrabex.gorillatracks.driverscreens.accident.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendAccidentsTask implements ObservableOnSubscribe<Boolean> {
    private List<Accident> mAccidents;
    private Context mContext;

    public SendAccidentsTask(Context context, List<Accident> accidents){
        mContext = context;
        mAccidents = accidents;
    }

    public static Observable<Boolean> create(List<Accident> accidents, Context context){
        return Observable.create(new SendAccidentsTask(context, accidents));
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> e) throws Exception{
        // Example: with three accidents where the second is no longer flagged, the first emits
        // true, the second ends the stream with an error and the third is never tried.
        for (Accident a : mAccidents) {
            try {
                // Reloads the row so the resend flag checked next reflects the database, not the
                // copy held in the list.
                DatabaseProvider.getInstance().getAccidentDao().refresh(a);
                if (a.getResend()) {
                    Map<String, File> files = new HashMap<>();

                    for(String file : com.syrabex.gorillatrack.model.network.Accident.getAllFilesList(a)){
                        files.put(file, FilesHelper.getFileByName(mContext, file));
                    }

                    if (NetworkProvider
                            .getProvider()
                            .getAccidentService()
                            .sendAccident(com.syrabex.gorillatrack.model.network.Accident.createFromDB(a,
                                    new PreferencesHelper(mContext).getLastTimeZone()), files)) {
                        a.setResend(false);
                        // A failed flag update is only printed and true is still emitted, so the
                        // row stays flagged and a later run would send it again.
                        try {
                            DatabaseProvider.getInstance().getAccidentDao().update(a);
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                        }
                        e.onNext(true);
                    } else {
                        e.onError(new IllegalStateException("Caqnt send accident"));
                        return;
                    }
                }
                else {
                    e.onError(new IllegalStateException("Accident already send"));
                    return;
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
                e.onError(e1);
                return;
            }
        }

        e.onComplete();
    }
}
