/*
 * Builds one DriverFullStateInfo snapshot from the RulesHolder singleton and emits it; an
 * SQLException from the rules queries is sent through onError.
 */
package com.syrabex.gorillatracks.driverscreens.driving.tasks;

import android.util.Log;

import com.syrabex.gorillatracks.driverscreens.driving.tasks.objects.DriverFullStateInfo;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;

public class GettingStateTask implements ObservableOnSubscribe<DriverFullStateInfo> {

    public GettingStateTask() {

    }

    public static Observable<DriverFullStateInfo> createTask(){
        return Observable.create(new GettingStateTask());
    }

    @Override
    public void subscribe(final ObservableEmitter<DriverFullStateInfo> emitter) throws Exception {
        try {
            Log.i("State Task", "On GettingStateTask");
            // Arguments map by position, so getPC() fills personalUse and getYM() fills yardMoves;
            // other exceptions still reach onError because Observable.create catches what
            // subscribe throws.
            DriverFullStateInfo result = new DriverFullStateInfo(RulesHolder.getInstance().getCurrentState(),
                    RulesHolder.getInstance().getAllInfo(),
                    RulesHolder.getInstance().getPC(),
                    RulesHolder.getInstance().getYM());

            emitter.onNext(result);
            emitter.onComplete();
        } catch (SQLException e) {
            e.printStackTrace();
            emitter.onError(e);
        }
    }
}
