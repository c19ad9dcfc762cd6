/*
 * Emits one Boolean that tells whether the current rules result contains a DAILY_LOG_NOT_SIGNED
 * violation, then completes.
 */
package com.syrabex.gorillatracks.driverscreens.driving.tasks;

import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;

public class ViolationCheckTask implements ObservableOnSubscribe<Boolean>{

    public ViolationCheckTask() {

    }

    public static Observable<Boolean> createTask(){
        return Observable.create(new ViolationCheckTask());
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
        e.onNext(checkVioation());
        e.onComplete();
    }

    /**
     * A failed rules query is logged and counted as no violation, so the stream emits false
     * instead of erroring. For example, if getAllInfo throws SQLException, result stays null and
     * the method returns false.
     */
    private boolean checkVioation(){
        RulesFullResult result = null;
        try {
            result = RulesHolder.getInstance().getAllInfo();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result != null && result.getViolations().contains(ViolationType.DAILY_LOG_NOT_SIGNED);
    }
}
