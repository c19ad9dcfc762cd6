/*
 * Signs a past daily log. It completes the stored log's missing data, closes off its last duty
 * period with an off-duty stretch up to end time 1440, and pushes the log to the server, which
 * returns an external id. Subscribing reloads the log by id, fills in the cycle rule, distance and
 * ELD auth value, and saves it. It refuses to sign if the log's day is today. Otherwise it adjusts
 * the last entry, re-queries the log, converts it to the network model with the last time zone and
 * cycle type, and emits the id returned by the server.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.tasks;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.ExternalStringId;
import com.syrabex.gorillatracks.services.DistanceHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.Calendar;
import java.util.Date;

public class SignDailyLog implements ObservableOnSubscribe {

    private final DailyLog mDailyLog;
    private final Context mContext;

/**
 * The constructor fills the cycle rule on the caller's instance only. subscribe works on a copy
 * freshly loaded from the database and sets the rule there again.
 */
public SignDailyLog(Context context, DailyLog dailyLog){
    mContext = context;
    mDailyLog = dailyLog;
    mDailyLog.setCurrentCycleRuleIfNull(new PreferencesHelper(mContext).getLastCycleType());
}

/**
 * This returns an Observable that emits the ExternalStringId of the signed log, or an error.
 */
public static Observable<ExternalStringId> create(Context context, DailyLog dailyLog){
    return Observable.create(new SignDailyLog(context, dailyLog));
}


    @Override
    public void subscribe(ObservableEmitter observableEmitter) throws Exception {
        try {
            // The log is reloaded by id so that the current database state is signed. A null
            // result would throw on the next line and reach the catch as an error.
            DailyLog dailyLog = DatabaseProvider.getInstance().getDailyLogDao().queryForId(mDailyLog.getId());
            dailyLog.setCurrentCycleRuleIfNull(new PreferencesHelper(mContext).getLastCycleType());
            dailyLog.setDistance(DistanceHelper.getDistance(dailyLog));

            // A missing or blank ELD auth value is filled with the ESN when the active protocol is
            // CalAmpLMU3640, and with the ELD device address for any other protocol.
            if (dailyLog.getEldAuthValue() == null || dailyLog.getEldAuthValue().trim().length() == 0) {
                PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
                if (preferencesHelper.getActiveProtocol().equals(InterfaceProtocol.CalAmpLMU3640)) {
                    dailyLog.setEldAuthValue(preferencesHelper.getESN());
                } else {
                    dailyLog.setEldAuthValue(EldService.getDeviceAddress(mContext));
                }
            }

            // This update runs before the today check, so the filled-in fields stay saved even
            // when signing is then refused.
            DatabaseProvider.getInstance().getDailyLogDao().update(dailyLog);


            PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
            DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLog);
            //check that we're not signing today's log
            Calendar logDate = DateFormatter.getDateFromDateStr(dailyLog.getDay());
            // Both dates are cut to their zero time, so only the calendar day is compared and not
            // the time of day.
            Date zeroHourLogDate = DateFormatter.getZeroTimeDate(logDate.getTime());
            Date zeroHourNow = DateFormatter.getZeroTimeDate(new Date());
            if (zeroHourLogDate.equals(zeroHourNow)) {
                observableEmitter.onError(new RuntimeException("Can't sign today's log"));
                return;
            }

            if (dailyLog.getEntries().size() > 0) {
                // The last element of the entries collection, in the collection's own order, is
                // treated as the day's final event.
                DailyLogEntry lastEntry = (DailyLogEntry) dailyLog.getEntries().toArray()[dailyLog.getEntries().size() - 1];
                // if last event is off duty we dont add create event for filling rest of the day.if event is in oilfield waiting, we add the event to fill the rest of the day
                if (lastEntry.getDriverState() == DriverState.OffDuty && (false == lastEntry.getOilFieldWaiting())) {
                    ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: SignDailyLog Driver state : OffDuty --setting end time to -->1440");
                    // An off-duty entry that is not oilfield waiting is stretched so it ends at
                    // 1440.
                    lastEntry.setEndTime(1440L);
                    DatabaseProvider.getInstance().getDailyLogEntryDao().createOrUpdate(lastEntry);
                } else {
                    // else we add an event to fill the rest of the day
                    long time = lastEntry.getEndTime();

                    // When the last entry already ends at 1440 nothing is added. For example, an
                    // on-duty entry ending at 1000 gets a new off-duty entry from 1000 to 1440.
                    if (time < 1440) {
                        DailyLogEntry newEntry = new DailyLogEntry(dailyLog);
                        newEntry.setDriverStatus(DriverState.OffDuty);
                        newEntry.setMetadata("SignDailyLog", "call", 82);
                        newEntry.setStartTime(time);
                        newEntry.setEndTime(1440L);
                        if(preferencesHelper.getIsAOBRD()) {
                            // In AOBRD mode the filler entry is flagged as an AOBRD edit.
                            newEntry.setmIsAOBRDEdit(true);
                        }
                        DatabaseProvider.getInstance().getDailyLogEntryDao().create(newEntry);
                        ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: SignDailyLog Driver state :" + lastEntry.getDriverState() + " --setting end time to -->" + time);
                    }
                }
                // The log is queried again so the entries added or changed above are part of the
                // data that is sent.
                dailyLog = DatabaseProvider.getInstance().getDailyLogDao().queryForId(mDailyLog.getId());
            }


            com.syrabex.gorillatrack.model.network.DailyLog dailyLogToSend = com.syrabex.gorillatrack.model.network.DailyLog.createFromDB(
                    dailyLog, preferencesHelper.getLastTimeZone(), preferencesHelper.getLastCycleType());

            ConnectionLog.d("CONNECTION","Signing log : Day-"+dailyLogToSend.getDay()+" | Entries Size:"+(dailyLogToSend.getDailyLogEntries()==null ? 0 : dailyLogToSend.getDailyLogEntries().length));
            if(dailyLogToSend.getDailyLogEntries()!=null && dailyLogToSend.getDailyLogEntries().length > 0) {
                ConnectionLog.d("CONNECTION", "Signing log : First Event:-"+dailyLogToSend.getDailyLogEntries()[0].getStartTime()+" - "+dailyLogToSend.getDailyLogEntries()[0].getEndTime()+" | Last Event:-"+dailyLogToSend.getDailyLogEntries()[dailyLogToSend.getDailyLogEntries().length-1].getStartTime()+" - "+dailyLogToSend.getDailyLogEntries()[dailyLogToSend.getDailyLogEntries().length-1].getEndTime());
            }

            // A blocking call uploads and signs the log. A null id means the server returned
            // nothing usable and is reported as an error.
            ExternalStringId externalId = NetworkProvider.getProvider().getDailyLogService().pushAndSignLog(dailyLogToSend);
            DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLog);
            if (externalId == null) {
                observableEmitter.onError(new RuntimeException("Can't send data"));
                return;
            }

            observableEmitter.onNext(externalId);
        } catch (Throwable t) {
            observableEmitter.onError(t);
            return;
        }
        observableEmitter.onComplete();
    }

}
