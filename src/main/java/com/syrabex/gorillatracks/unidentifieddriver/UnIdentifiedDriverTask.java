/*
 * Turns raw ELD batch records into unidentified-driver daily logs, uploads them, pulls the
 * server's copy back, and raises or clears the unidentified-driving diagnostic. Each instance is
 * an RxJava source whose subscribe runs one UdTask step. Batch records flow through
 * processBatchData: each record is placed in the log for its local day and handed to a
 * protocol-specific handler that extends or adds off-duty and driving entries;
 * postProcessUnIdentifiedLogs then totals distance and fills each day with off-duty time. The
 * pending-upload preference flag is shared state: it decides whether stored logs are continued or
 * rebuilt, and it is set or cleared around every upload attempt. A successful upload can start a
 * fetch that replaces the synced tables and feeds calculateMalFunctions.
 */
package com.syrabex.gorillatracks.unidentifieddriver;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.app.fleetlocate.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.DailyLogValueType;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.EldBatchData;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLog;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLogEntry;
import com.syrabex.gorillatrack.model.database.UnIdentifiedSyncedDailyLogEntry;
import com.syrabex.gorillatrack.model.database.UnIdentifiedSyncedLog;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.UnIdentifiedDriverLog;
import com.syrabex.gorillatrack.model.network.UnIdentifiedDriverLogFetchRequest;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldMetaInfoSetter;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.NotificationManager;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Observable task to process unidentified logs from batch data,
 * converting them to UnidentifiedDailyLog objects and saving to database
 *
 */
public class UnIdentifiedDriverTask implements ObservableOnSubscribe<BaseResponse> {
    /**
     * Selects which branch subscribe runs and stays fixed for the life of the instance.
     */
    private final UdTask mUdTask;
    private final Context mContext;

    /**
     * Used only by the Simma handler. A gap longer than this many minutes between the last entry's
     * end and a new record starts a fresh off-duty plus driving pair; a gap of exactly 5 still
     * extends the last entry.
     */
    private final long MIN_TIME_TO_SPLIT_LOG = 5; //5 minutes
    /**
     * End of day on the minute scale used for entry times, where 1440 is 24 times 60. A last entry
     * ending here is treated as covering the rest of its day.
     */
    private final Long DAY_END_TIME = 1440L;
    /**
     * For the Geometris protocol only records with event id 13 or 12 are processed. Event 13 opens
     * a driving entry, and every other processed event opens an off-duty entry.
     */
    private final int GEO_METRIC_START = 13;
    private final int GEO_METRIC_END = 12;

    /**
     * Runs synchronously on whatever scheduler the subscriber chose. Only PROCESS_LOG signals the
     * emitter; the other cases finish without onNext or onComplete. An exception thrown here
     * reaches the subscriber through onError, as Observable.create does.
     */
    @Override
    public void subscribe(ObservableEmitter<BaseResponse> emitter) throws Exception {
        switch (mUdTask){
            case PROCESS_LOG:
                onReceiveUnIdentifiedLog(emitter);
                break;
            case PROCESS_PARTIAL_DATA_IF_ANY:
                // Leftover batch rows are processed first, so the upload check below sees any logs
                // they produce.
                processSyncedDataIfAny(mContext);
                //if all batch data processed ,sync uploads unidentified logs to server if network available

                PreferencesHelper prefHelper = new PreferencesHelper(mContext);
                // The flag is set by processSyncedDataIfAny when it produced logs, or by any
                // earlier upload that did not succeed. Passing false means no server fetch follows
                // the upload.
                if(prefHelper.getHasUnIdentifiedLogToSync()){
                    syncUnIdentifiedLogs(mContext,false);
                }
                break;
            case FETCH_UD_LOG_FROM_SERVER:
                ConnectionLog.d("UD_THREAD","Fetching log from server-switch case"+Thread.currentThread().getName());
                fetchUnIdentifiedLogsFromServer(mContext);
                break;
            case SYNC_LOGS_IF_ANY:
                // Passing true asks for a fetch of the server's logs once the upload succeeds.
                syncUnIdentifiedLogs(mContext,true);
                break;
        }
    }


    /**
     * unidentified driver task type..
     */
    public enum UdTask{PROCESS_LOG,PROCESS_PARTIAL_DATA_IF_ANY,FETCH_UD_LOG_FROM_SERVER,SYNC_LOGS_IF_ANY}
    /**
     * Creates a fresh instance on each call, so instance fields such as mIsSyncing are not shared
     * between tasks. Nothing runs until the returned Observable is subscribed.
     */
    public static Observable<BaseResponse> createTask(Context context, UdTask udTask){
        return Observable.create(new UnIdentifiedDriverTask(context,udTask));
    }

    /**
     * Returns every stored unidentified daily log for any ELD, or null when the query throws.
     */
    public static List<UnIdentifiedDailyLog> fetchUnIdentifiedLog(){
       try {
           return  DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().queryForAll();
        }catch (SQLException e){
           e.printStackTrace();
       }
       return null;
    }

    public UnIdentifiedDriverTask(Context context, UdTask udTask){
        mContext = context;
        mUdTask = udTask;
    }
    /**
     * Function to process un identified log on receiving
     * Below function take all the unprocessed batch data in EldBatchData and convert to unidentified driver log.
     * After processing all record it will post an event showing process is completed
     * @param emitter
     */
    private void onReceiveUnIdentifiedLog(ObservableEmitter<BaseResponse> emitter) {
        ConnectionLog.d("CONNECTION UD",  "onReceiveUnIdentifiedLog "+"");
        List<EldBatchData> records = null;
        try {
            // Reads the whole batch table; the loop below only logs each record. A failed query
            // leaves records null, which ends in onError below.
            records = DatabaseProvider.getInstance().getEldBatchDataDao().queryForAll();

            for(int i=0;i < records.size();i++){
                Log.d("UD","Eld auth value -->"+records.get(i).getmEldAuthValue()+","+records.get(i).getTime()
                        +","+records.get(i).getDate());

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (records != null && !records.isEmpty()) {
            // The list is non-empty here, which processBatchData needs because it reads the first
            // record's ELD auth value. Passing true clears the batch table afterwards.
            processBatchData(records, records.size(),mContext,true);
            // The notification is shown whether or not any log was produced.
            NotificationManager.showNotification(mContext,mContext.getString(R.string.un_identified_log_sync_completed));
            // Checks the table rather than this run's output, so logs kept from earlier runs also
            // count.
            if(!hasValidData()){
                emitter.onError(new Throwable("No valid unidentified log generated"));
                return;
            }
            // The upload result arrives later through a callback; this thread goes straight on to
            // emit.
            syncUnIdentifiedLogs(mContext,true);
            emitter.onNext(new BaseResponse());
            emitter.onComplete();
        } else {
            // Also reached when the batch query threw.
            emitter.onError(new Throwable("No valid batch data found"));
        }
    }



    /**
     * All records are treated as coming from one ELD, since only the first record's auth value
     * selects which stored logs are continued. size bounds the loop, and callers pass
     * records.size().
     */
    private void processBatchData(List<EldBatchData> records,int size,Context context,boolean deleteAfter){
        ConnectionLog.d("CONNECTION",  "data processing started total size:"+size);
        // May delete stored logs or trim their trailing off-duty entry, depending on the
        // pending-upload flag.
        List<UnIdentifiedDailyLog> unIdentifiedLogs = initUnIdentifiedLogList(records.get(0).getmEldAuthValue(),context);
        // Batch times are stored in UTC and are shifted into the last recorded time zone, or into
        // the device zone when none is stored.
        TimeZone lastTimeZone = TimeZone.getDefault();
        PreferencesHelper prefHelper = new PreferencesHelper(context);
        if(prefHelper.getLastTimeZone() != null && prefHelper.getLastTimeZone().length() > 0) {
            lastTimeZone = TimeZone.getTimeZone(prefHelper.getLastTimeZone());
        }
        // The hardware key picks which handler runs for every record. Protocols not listed in the
        // switch below add no entries.
        InterfaceProtocol protocol = InterfaceProtocol.fromId(Vehicle.getHardwareDeviceKey(context));

        for(int i=0;i < size;i++){
            Log.d("CONNECTION", "Value of i : "+i);
            EldBatchData batchData = records.get(i);
            // A record with both coordinates at zero is treated as having no position fix and is
            // dropped before it can affect any entry.
            if((batchData.getLatMin() == 0 && batchData.getLonMin() == 0) ){
                ConnectionLog.d("CONNECTION",  "Skip record since (lat,lng) - (0,0)");
                continue;
            }
            // Geometris records with other event ids are dropped before date conversion.
            if(protocol == InterfaceProtocol.Geometris && batchData.getmEventId() != GEO_METRIC_START
                    && batchData.getmEventId() != GEO_METRIC_END){
                continue;
            }

            // A date or time that fails to parse yields null, and the record is skipped.
            Date datetime = getLocalDate(batchData.getDate(),batchData.getTime(),lastTimeZone);
            if(datetime != null) {
                //get un identified daily log for the batchdata which is passed
                UnIdentifiedDailyLog unIdentifiedDailyLog = getCurrentUnIdentifiedDailyLog(unIdentifiedLogs, datetime, batchData);
                // Works on a copy of the foreign collection, and the last element in iteration
                // order is taken as the entry to extend.
                LinkedList<UnIdentifiedDailyLogEntry> entries;
                if (unIdentifiedDailyLog.getmEntries() != null) {
                    entries = new LinkedList<>(unIdentifiedDailyLog.getmEntries());
                } else {
                    entries = new LinkedList<>();
                }
                UnIdentifiedDailyLogEntry entry = null;
                //if entries is not empty then get the last entry in unidentified daily log for the respective dtaetime
                if (!entries.isEmpty()) {
                    entry = entries.getLast();
                }

                // Each handler writes straight to the database and refreshes the daily log, so the
                // next iteration's getmEntries reflects what was just added.
                switch (protocol) {
                    case Simma:
                        updateDailyLogEntry(entry, datetime, unIdentifiedDailyLog, batchData);
                        break;

                    case IOSIX:
                        updateDailyLogEntryForIOSIX(entry, datetime, unIdentifiedDailyLog, batchData);
                        break;
                    case Geometris:
                        updateDailyLogEntryForGeometris(entry, datetime, unIdentifiedDailyLog, batchData);
                        break;
                    case CalAmpLMU3640:
                        updateDailyLogEntryForLMU(entry, datetime, unIdentifiedDailyLog, batchData);
                        break;
                    case PT30:
                        updateDailyLogEntryForAtlas(entry, datetime, unIdentifiedDailyLog, batchData);
                        break;
                    case Xirgo:
                        updateDailyLogEntryForXirgo(entry, datetime, unIdentifiedDailyLog, batchData);
                        break;
                }
            }
        }
        // Runs once after all records, over every log in the list, including logs that were
        // reloaded from the database but not touched by this batch.
        postProcessUnIdentifiedLogs(unIdentifiedLogs,lastTimeZone);
        // processSyncedDataIfAny deletes the batch rows itself before calling, so it passes false
        // here.
        if(deleteAfter) {
            try {
                DatabaseProvider.getInstance().getEldBatchDataDao().deleteBuilder().delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Init unidentified list for subsequent unidentified log
     * @return
     */
    private List<UnIdentifiedDailyLog> initUnIdentifiedLogList(String eldAuthValue,Context context){
        // Chooses between continuing stored logs and starting over, based on the pending-upload
        // flag. With the flag set, the stored logs are unsent work and are kept; without it, the
        // local tables are wiped and rebuilt from the batch. Both paths return a mutable list,
        // because getCurrentUnIdentifiedDailyLog appends to it.
        List<UnIdentifiedDailyLog> list = null;
        PreferencesHelper prefHelper = new PreferencesHelper(context);
        //if local pref for unidentified record has set we need to get all unidentified daily log for eldvalue
        //else we recreate all DailyLog and Entries
        if(prefHelper.getHasUnIdentifiedLogToSync()) {
            try {
                // Only logs for this ELD are continued. Logs for other ELDs stay in the table but
                // are not extended or post-processed in this run.
                list = DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().queryBuilder().
                        where().eq("eldAuthValue",eldAuthValue).query();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // A failed query or no matching logs gives an empty list to fill.
            if(list == null || list.isEmpty()){
                list = new ArrayList<>();
            }
            for(final UnIdentifiedDailyLog unIdentifiedDailyLog : list){
                 LinkedList<UnIdentifiedDailyLogEntry> dailyLogEntries = new LinkedList<>(unIdentifiedDailyLog.getmEntries());
                 final UnIdentifiedDailyLogEntry lastEntry = dailyLogEntries.peekLast();
                 // A trailing off-duty entry that stops short of 1440 can be the filler that
                 // logRemainingTimeInDay wrote or stretched up to the current minute. It is
                 // removed so the new batch continues from the entry before it, and
                 // postProcessUnIdentifiedLogs fills the day out again afterwards. The entry is
                 // kept when the current hardware is Geometris.
                 if(lastEntry != null
                        && lastEntry.getmEndTime().longValue() != DAY_END_TIME.longValue()
                        && lastEntry.getmDriverState() == DriverState.OffDuty
                        && Vehicle.getHardwareDeviceKey(context)!= InterfaceProtocol.Geometris.getValue()
                        ){
                     //delete last entry from database and refresh dailyLog entries

                    try {
                        DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().delete(lastEntry);
                        // The refresh reloads the entries collection, so later reads no longer
                        // include the deleted entry.
                        DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedDailyLog);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                 }
            }
        }else {
            //delete all un identifed daily log and entries
            try {
                // Both logs and their entries are cleared, so no entries are left pointing at
                // removed logs.
                DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().deleteBuilder().delete();
                DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().deleteBuilder().delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * get current un identified log from list based on present batchdata
     * @param unIdentifiedLogs
     * @param datetime
     * @param batchData
     * @return
     */
    private UnIdentifiedDailyLog getCurrentUnIdentifiedDailyLog(List<UnIdentifiedDailyLog> unIdentifiedLogs, Date datetime,EldBatchData batchData) {
        // Matches on the calendar day of the local date. A log is created for a day the first time
        // a record falls on it.
        Dao<UnIdentifiedDailyLog,Long> unIdentifiedDailyLogDao = DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao();
        for(UnIdentifiedDailyLog dailyLog : unIdentifiedLogs){
            //if present record date is equal to present batchdata date then just return that value
            if(isSameDate(dailyLog.getmDay(),datetime)){
                //updating to location of the daily log to current location
                dailyLog.setmToLocation(getCityName(batchData.getLatMin(),batchData.getLonMin()));
                try{
                    // The city lookup runs for every record of an existing day, so the to-location
                    // ends up as the city of the day's last kept record.
                    unIdentifiedDailyLogDao.update(dailyLog);
                    unIdentifiedDailyLogDao.refresh(dailyLog);
                }catch (SQLException e){
                    e.printStackTrace();
                }
                return dailyLog;
            }
        }

        //create a new unidentifieddaily log for the day
        Calendar cal = Calendar.getInstance();
        cal.setTime(datetime);
        // mDay is the DateFormatter form of the record's local date. isSameDate later parses it
        // back as yyyy-MM-dd.
        UnIdentifiedDailyLog newDailyLog = new UnIdentifiedDailyLog(DateFormatter.getFormattedDate(cal));
        // From and to start as the same city; later records of the day update only the
        // to-location.
        newDailyLog.setmFromLocation(getCityName(batchData.getLatMin(),batchData.getLonMin()));
        newDailyLog.setmToLocation(getCityName(batchData.getLatMin(),batchData.getLonMin()));
        newDailyLog.setmDistance(0.0);
        // The log is added to the list before it is persisted, so later records on the same day
        // find it even if the insert throws.
        unIdentifiedLogs.add(newDailyLog);
        newDailyLog.setmVehicle(batchData.getmVehicleId());
        newDailyLog.setmVehicleName(batchData.getmVehicleName());
        newDailyLog.setmEldAuthValue(batchData.getmEldAuthValue());
        newDailyLog.setmTimezone(batchData.getmTimeZone());
        try{
            // createIfNotExists returns the stored row when one with the same id already exists.
            // The refresh then loads its entries collection.
            newDailyLog = unIdentifiedDailyLogDao.createIfNotExists(newDailyLog);
            unIdentifiedDailyLogDao.refresh(newDailyLog);
        }catch (SQLException e){
            e.printStackTrace();
        }
        return newDailyLog;
    }

    /**
     * check if the entries date is current date
     * @param unIdentifiedLogDate
     * @param currentDate
     * @return
     */
    private boolean isSameDate(String unIdentifiedLogDate, Date currentDate) {
        // Both dates are compared by year and day of year in the device's default time zone. A
        // stored day that fails to parse counts as a different day, so the caller creates another
        // log.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        Date date = null;
        try {
            date = formatter.parse(unIdentifiedLogDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date);
        cal2.setTime(currentDate);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }


    /**
     * Get today minutes based on the date present in the parameter
     * @param date
     * @return
     */
    private static Long getTimeInMinutes(Date date,String time) {
        // Minutes come from the Date alone, through RulesHolder.getMinutes on a default-zone
        // Calendar. This matches how getLocalDate built the Date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return RulesHolder.getMinutes(calendar);
    }

    private Date getLocalDate(String date, String time, TimeZone currentTimeZone){
        Date datetime;
        // The date and time strings are read together as UTC in MM-dd-yyyy HH:mm:ss form.
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            datetime = formatter.parse(date+" "+time);
            formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            formatter.setTimeZone(currentTimeZone);
            // Formatting in the target zone and re-parsing in the default zone yields a Date whose
            // default-zone fields show the wall-clock time in currentTimeZone. Later Calendar
            // reads therefore see local time. For example, 13:00 UTC with a zone five hours behind
            // UTC comes back showing 08:00.
            datetime = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").parse(formatter.format(datetime));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return datetime;
    }



    /**
     * Update geoMetris type un identifieddailylog to database
     * @param unIdentifiedDailyLogEntry
     * @param datetime
     * @param unIdentifiedDailyLog
     * @param batchData
     */
    //todo : refactor all update function
    private void updateDailyLogEntryForGeometris(UnIdentifiedDailyLogEntry unIdentifiedDailyLogEntry, Date datetime, UnIdentifiedDailyLog unIdentifiedDailyLog, EldBatchData batchData) {
        //need to end present entry for all event-id
        if(unIdentifiedDailyLogEntry != null){
            // Every processed event first closes the current last entry at this record's minute,
            // whatever that entry's state is.
            unIdentifiedDailyLogEntry.setmEndTime(getTimeInMinutes(datetime, batchData.getTime()));
            if(unIdentifiedDailyLogEntry.getmStartOdometerValue() != null) {
                // Distance is the odometer rise since the entry started. Entries created without a
                // start odometer get no distance.
                unIdentifiedDailyLogEntry.setmDistance(batchData.getOdometer() - unIdentifiedDailyLogEntry.getmStartOdometerValue());
            }
            try {
                DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().update(unIdentifiedDailyLogEntry);
                DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedDailyLog);
            }catch (SQLException e){
                e.printStackTrace();
            }
        }

        if(batchData.getmEventId() == GEO_METRIC_START){
            // With no entry yet for the day, an off-duty entry is written first so the day is
            // covered from midnight up to the first event.
            if(unIdentifiedDailyLogEntry == null) {
                //start a entry with 0 minutes as start time and current time as end time
                UnIdentifiedDailyLogEntry newDailyLogEntry = new UnIdentifiedDailyLogEntry(unIdentifiedDailyLog);
                newDailyLogEntry.setmLocation(getCityName(batchData.getLatMin(), batchData.getLonMin()));
                newDailyLogEntry.setmDriverState(DriverState.OffDuty);
                newDailyLogEntry.setmStartTime(0L);
                newDailyLogEntry.setmDistance(0.0);
                newDailyLogEntry.setmEndTime(getTimeInMinutes(datetime, batchData.getTime()));
                try {
                    DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().createIfNotExists(newDailyLogEntry);
                    DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedDailyLog);
                }catch (SQLException e){
                    e.printStackTrace();
                }
            }

            //create another entry for driving state for Geometris protocol devices
            UnIdentifiedDailyLogEntry drivingLogEntry = new UnIdentifiedDailyLogEntry(unIdentifiedDailyLog);
            // The driving entry starts and ends at this record's minute with distance 0. Its real
            // end time and distance are set when the next processed event closes it.
            drivingLogEntry.setmLocation(getCityName(batchData.getLatMin(),batchData.getLonMin()));
            drivingLogEntry.setmDriverState(DriverState.Driving);
            drivingLogEntry.setmStartTime(getTimeInMinutes(datetime,batchData.getTime()));
            drivingLogEntry.setmEndTime(getTimeInMinutes(datetime,batchData.getTime()));
            drivingLogEntry.setmOdometer(batchData.getOdometer());
            drivingLogEntry.setmEngineHours(batchData.getEngineHours());
            // The start odometer is the baseline for the distance set when this entry is closed.
            drivingLogEntry.setmStartOdometerValue(batchData.getOdometer());
            drivingLogEntry.setmDriverId(batchData.getmDriverId());
            drivingLogEntry.setmDistance(0.0);
            try {
                DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().createIfNotExists(drivingLogEntry);
                DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedDailyLog);
            }catch (SQLException e){
                e.printStackTrace();
            }
        }else {
            //Add an off duty entry on Geometris protocol devices for any other event
            UnIdentifiedDailyLogEntry offDutyLogEntry = new UnIdentifiedDailyLogEntry(unIdentifiedDailyLog);
            // After the event filter in processBatchData, only event 12 reaches here. It opens a
            // zero-length off-duty entry that the next event closes.
            offDutyLogEntry.setmLocation(getCityName(batchData.getLatMin(),batchData.getLonMin()));
            offDutyLogEntry.setmDriverState(DriverState.OffDuty);
            offDutyLogEntry.setmStartTime(getTimeInMinutes(datetime,batchData.getTime()));
            offDutyLogEntry.setmEndTime(getTimeInMinutes(datetime,batchData.getTime()));
            try {
                DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().createIfNotExists(offDutyLogEntry);
                DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedDailyLog);
            }catch (SQLException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Get city name from lat and lng
     * @param latitude
     * @param longitude
     * @return
     */
    private String getCityName(Double latitude,Double longitude){
        Log.d("city input","lat:"+latitude+ " long:"+longitude);
        List<Address> addresses = null;
        // Each call builds a new Geocoder in the device locale and asks for at most one address.
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Builds "Locality, AdminArea" when both exist, otherwise whichever one exists, otherwise
        // an empty string. A lookup that throws IOException also gives an empty string. For
        // example, locality Austin with admin area Texas gives "Austin, Texas".
        if (addresses != null && !addresses.isEmpty()) {
            if (addresses.get(0).getAdminArea() != null){
                if (addresses.get(0).getLocality() != null) {
                    return addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea();
                }
                return addresses.get(0).getAdminArea();
            } else if (addresses.get(0).getLocality() != null) {
                return addresses.get(0).getLocality();
            }
        }
        return "";
    }

    /**
     * Update PT30 type unidentifieddaily log entry to daily log entry database
     * @param dailyLogEntry
     * @param dateTime
     * @param unIdentifiedLog
     * @param record
     */
    private void updateDailyLogEntryForAtlas(UnIdentifiedDailyLogEntry dailyLogEntry, Date dateTime, UnIdentifiedDailyLog unIdentifiedLog, EldBatchData record) {
        // PT30 records follow the same road-speed rules as LMU.
        updateDailyLogEntryForLMU(dailyLogEntry,dateTime,unIdentifiedLog,record);
    }

    /**
     * Update IOSIX type unidentifieddaily log entry to daily log entry database
     * @param dailyLogEntry
     * @param dateTime
     * @param unIdentifiedLog
     * @param record
     */
    private void updateDailyLogEntryForIOSIX(UnIdentifiedDailyLogEntry dailyLogEntry, Date dateTime, UnIdentifiedDailyLog unIdentifiedLog, EldBatchData record) {
        // IOSIX records follow the same road-speed rules as LMU.
        updateDailyLogEntryForLMU(dailyLogEntry,dateTime,unIdentifiedLog,record);
    }

    /**
     * Update LMUType un identified log to database
     * @param dailyLogEntry
     * @param dateTime
     * @param unIdentifiedLog
     * @param record
     */
    private void updateDailyLogEntryForLMU(UnIdentifiedDailyLogEntry dailyLogEntry, Date dateTime, UnIdentifiedDailyLog unIdentifiedLog, EldBatchData record) {
        //if no end time and date and daily log present for day
        if(dailyLogEntry == null) {
            // With no entry yet today, an off-duty entry from minute 0 to this record's minute is
            // written first, followed by a driving entry only if the vehicle is moving.
            Long endTime = (long)0;
            //adding a dummy entry to update driver state as 'OFF DUTY'
            UnIdentifiedDailyLogEntry offDutyEntry = new UnIdentifiedDailyLogEntry(unIdentifiedLog);
            offDutyEntry.setmLocation(getCityName(record.getLatMin(),record.getLonMin()));
            offDutyEntry.setmDriverState(DriverState.OffDuty);
            offDutyEntry.setmStartTime(endTime);
            offDutyEntry.setmEndTime(getTimeInMinutes(dateTime,record.getTime()));
            try {
                DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().createIfNotExists(offDutyEntry);
                DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedLog);
            }catch (SQLException e){
                e.printStackTrace();
            }
            // if Roadspeed is greater than 0 we start driving
           if(record.getRoadSpeed() > 0) {
                // Starts as zero length at this record's minute. Its start odometer equals the
                // current odometer, so its distance starts at 0.
                UnIdentifiedDailyLogEntry drivingEntry = new UnIdentifiedDailyLogEntry(unIdentifiedLog);
                drivingEntry.setmLocation(getCityName(record.getLatMin(), record.getLonMin()));
                drivingEntry.setmDriverState(DriverState.Driving);
                drivingEntry.setmStartTime(getTimeInMinutes(dateTime, record.getTime()));
                drivingEntry.setmEndTime(getTimeInMinutes(dateTime, record.getTime()));
                drivingEntry.setmOdometer(record.getOdometer());
                drivingEntry.setmEngineHours(record.getEngineHours());
                drivingEntry.setmStartOdometerValue(record.getOdometer());
                drivingEntry.setmDriverId(record.getmDriverId());
                if(drivingEntry.getmStartOdometerValue() != null) {
                    drivingEntry.setmDistance(record.getOdometer() - drivingEntry.getmStartOdometerValue());
                }
                try {
                    DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().createIfNotExists(drivingEntry);
                    DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedLog);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }else {
            //if Roadspeed > 0 and daily log last entry driver state is OffDuty
           // End the last entry set offduty with current time and create new entry with drivingstate
            if(record.getRoadSpeed() > 0 && dailyLogEntry.getmDriverState() == DriverState.OffDuty){
                // Off duty, then moving: the off-duty entry is closed at this minute and a driving
                // entry opens at the same minute, so the two meet without a gap. A negative road
                // speed, or a last entry in any other state, matches none of the four branches and
                // leaves the entries unchanged.
                dailyLogEntry.setmEndTime(getTimeInMinutes(dateTime,record.getTime()));
                try{
                    DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().update(dailyLogEntry);
                    DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedLog);
                }catch (SQLException e){
                    e.printStackTrace();
                }
                UnIdentifiedDailyLogEntry drivingEntry = new UnIdentifiedDailyLogEntry(unIdentifiedLog);
                drivingEntry.setmLocation(getCityName(record.getLatMin(),record.getLonMin()));
                drivingEntry.setmDriverState(DriverState.Driving);
                drivingEntry.setmStartTime(getTimeInMinutes(dateTime,record.getTime()));
                drivingEntry.setmEndTime(getTimeInMinutes(dateTime,record.getTime()));
                drivingEntry.setmOdometer(record.getOdometer());
                drivingEntry.setmEngineHours(record.getEngineHours());
                drivingEntry.setmStartOdometerValue(record.getOdometer());
                drivingEntry.setmDriverId(record.getmDriverId());
                if(drivingEntry.getmStartOdometerValue() != null) {
                    drivingEntry.setmDistance(record.getOdometer() - drivingEntry.getmStartOdometerValue());
                }
                try {
                    DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().createIfNotExists(drivingEntry);
                    DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedLog);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            //if Roadspeed is 0 and daily log last entry driver state is OffDuty
            //just update time in the same dailylog
            else if(record.getRoadSpeed() == 0 && dailyLogEntry.getmDriverState() == DriverState.OffDuty) {
                // Still stopped: the off-duty entry just stretches to this minute.
                dailyLogEntry.setmEndTime(getTimeInMinutes(dateTime, record.getTime()));

                try {
                    DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().update(dailyLogEntry);
                    DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedLog);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            //if road speed is greater than 0 and last entry drivingstate is driving
            //just update time and distance in the same dailylog entry
            else if(record.getRoadSpeed() > 0 && dailyLogEntry.getmDriverState() == DriverState.Driving){
                // Still moving: distance is the odometer rise since the driving entry opened. For
                // example, a start of 1000 and a current reading of 1012 gives 12.
                if(dailyLogEntry.getmStartOdometerValue() != null) {
                    dailyLogEntry.setmDistance(record.getOdometer() - dailyLogEntry.getmStartOdometerValue());
                }
                dailyLogEntry.setmEndTime(getTimeInMinutes(dateTime,record.getTime()));
                try{
                    DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().update(dailyLogEntry);
                    DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedLog);
                }catch (SQLException e){
                    e.printStackTrace();
                }
            }
            //if Roadspeed is 0 and last log state is driving
            // update last log time and add offduty entry
            else if(record.getRoadSpeed() == 0 && dailyLogEntry.getmDriverState() == DriverState.Driving){
                // Driving, then stopped: the driving entry is closed with its final distance, and
                // a zero-length off-duty entry opens at this minute for later records to extend.
                dailyLogEntry.setmEndTime(getTimeInMinutes(dateTime,record.getTime()));
                if(dailyLogEntry.getmStartOdometerValue() != null) {
                    dailyLogEntry.setmDistance(record.getOdometer() - dailyLogEntry.getmStartOdometerValue());
                }
                try {
                    DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().update(dailyLogEntry);
                    DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedLog);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                UnIdentifiedDailyLogEntry offDutyEntry = new UnIdentifiedDailyLogEntry(unIdentifiedLog);
                offDutyEntry.setmLocation(getCityName(record.getLatMin(), record.getLonMin()));
                offDutyEntry.setmDriverState(DriverState.OffDuty);
                offDutyEntry.setmStartTime(getTimeInMinutes(dateTime, record.getTime()));
                offDutyEntry.setmEndTime(getTimeInMinutes(dateTime, record.getTime()));
                try {
                    DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().createIfNotExists(offDutyEntry);
                    DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedLog);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Update unidentified daily log to database for XIRGO hardware types
     * @param dailyLogEntry
     * @param dateTime
     * @param unIdentifiedLog
     * @param batchData
     */
    private void updateDailyLogEntryForXirgo(UnIdentifiedDailyLogEntry dailyLogEntry, Date dateTime, UnIdentifiedDailyLog unIdentifiedLog, EldBatchData batchData) {
        // Xirgo records follow the LMU road-speed rules.
        ConnectionLog.d("CONNECTION","Creating UD Log for Xirgo");
        updateDailyLogEntryForLMU(dailyLogEntry, dateTime, unIdentifiedLog, batchData);
    }

    /**
     * Update SIMMA unidentified daily log entry in database
     * @param dailyLogEntry
     * @param dateTime
     * @param unIdentifiedLog
     * @param batchData
     */
    private void updateDailyLogEntry(UnIdentifiedDailyLogEntry dailyLogEntry,Date dateTime, UnIdentifiedDailyLog unIdentifiedLog,EldBatchData batchData){
        //if no entry yet or the gap since the last entry is too long, start a new driving entry
        if(dailyLogEntry == null || (getTimeInMinutes(dateTime,batchData.getTime()) - dailyLogEntry.getmEndTime()) > MIN_TIME_TO_SPLIT_LOG) {
            //adding a dummy entry to update driver state as 'OFF DUTY'
            UnIdentifiedDailyLogEntry dummyDailyLog = new UnIdentifiedDailyLogEntry(unIdentifiedLog);
            // Simma ignores road speed: every record counts as driving, and only time gaps create
            // off-duty entries. The filler starts where the last entry ended, or at minute 0 for
            // the day's first record. Example: if the last entry ends at 600 and a record arrives
            // at 607, the gap of 7 exceeds 5, so off duty runs 600 to 607 and a new driving entry
            // opens at 607. A record at 603 would just extend the last entry to 603.
            Long endTime = (dailyLogEntry==null)?0:dailyLogEntry.getmEndTime().longValue();

            dummyDailyLog.setmLocation(getCityName(batchData.getLatMin(),batchData.getLonMin()));
            dummyDailyLog.setmDriverState(DriverState.OffDuty);
            dummyDailyLog.setmStartTime(endTime);
            dummyDailyLog.setmEndTime(getTimeInMinutes(dateTime,batchData.getTime()));

            try {
                DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().createIfNotExists(dummyDailyLog);
                DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedLog);
            }catch (SQLException e){
                e.printStackTrace();
            }

            //adding a dummy entry to update driver state as 'Driving'

            dummyDailyLog = new UnIdentifiedDailyLogEntry(unIdentifiedLog);
            // The driving entry opens at this minute, with the current odometer as its baseline.
            dummyDailyLog.setmLocation(getCityName(batchData.getLatMin(), batchData.getLonMin()));

            dummyDailyLog.setmDriverState(DriverState.Driving);
            dummyDailyLog.setmStartTime(getTimeInMinutes(dateTime,batchData.getTime()));
            dummyDailyLog.setmEndTime(getTimeInMinutes(dateTime,batchData.getTime()));
            dummyDailyLog.setmOdometer(batchData.getOdometer());
            dummyDailyLog.setmEngineHours(batchData.getEngineHours());
            dummyDailyLog.setmStartOdometerValue(batchData.getOdometer());
            dummyDailyLog.setmDriverId(batchData.getmDriverId());
            try {
                DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().createIfNotExists(dummyDailyLog);
                DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedLog);
            }catch (SQLException e){
                e.printStackTrace();
            }
            //the new driving entry becomes the present record
            dailyLogEntry = dummyDailyLog;
        }
        // Runs on both paths, for either the new driving entry or the existing last entry. A new
        // entry's distance comes out as 0, and the entry is then stretched to this record's
        // minute.
        if(dailyLogEntry.getmStartOdometerValue() != null) {
            dailyLogEntry.setmDistance(batchData.getOdometer() - dailyLogEntry.getmStartOdometerValue());
        }
        //updating end time of the present record
        dailyLogEntry.setmEndTime(getTimeInMinutes(dateTime,batchData.getTime()));
        try {
            DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().update(dailyLogEntry);
            DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(unIdentifiedLog);
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Post processing log repeat for all un identified record in the list
     * Set parameters like total distance etc for individual unidentifiedlogs and update to database
     * @param unIdentifiedLogs
     */
    private void postProcessUnIdentifiedLogs(List<UnIdentifiedDailyLog> unIdentifiedLogs,TimeZone lastTimeZone) {
        // For each log, this sums the distances of driving entries, fills the rest of the day with
        // off-duty time, then saves the new total.
        for(UnIdentifiedDailyLog unIdentifiedLog:unIdentifiedLogs){
            // A log whose entries collection is not loaded is skipped entirely, including the day
            // fill.
            if(unIdentifiedLog.getmEntries() == null) continue;
            LinkedList<UnIdentifiedDailyLogEntry> dailyLogEntries = new LinkedList<>(unIdentifiedLog.getmEntries());
            double totDistance = 0;
            for(UnIdentifiedDailyLogEntry entry : dailyLogEntries){
                // Off-duty entries and driving entries with no distance add nothing. For example,
                // driving entries of 12 and 30.5 give 42.5.
                if(entry.getmDriverState() == DriverState.Driving && entry.getmDistance() != null){
                    totDistance += entry.getmDistance();
                }
            }
            // The filler added here is off duty, so it does not change the total computed above.
            logRemainingTimeInDay(unIdentifiedLog,dailyLogEntries.peekLast(),lastTimeZone);
            unIdentifiedLog.setmDistance(totDistance);
            try {
                DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().update(unIdentifiedLog);
            }catch (SQLException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Log remaining as a last entry in driver state as off duty till the end of the day
     * @param dailyLog
     * @param lastEntry
     * @param lastTimeZone
     */
    private void logRemainingTimeInDay(UnIdentifiedDailyLog dailyLog, UnIdentifiedDailyLogEntry lastEntry,TimeZone lastTimeZone) {
        // Nothing to do when the day has no entries or when the last entry already reaches 1440.
        if(lastEntry == null || lastEntry.getmEndTime().longValue() == DAY_END_TIME.longValue()) return;
        // A driving entry ending at 1439 is stretched to 1440 rather than being followed by a
        // one-minute off-duty entry. DAY_END_TIME - 1 is a primitive long, so the Long end time is
        // unboxed and compared by value.
        if(lastEntry.getmDriverState() == DriverState.Driving && lastEntry.getmEndTime() == DAY_END_TIME - 1){
            lastEntry.setmEndTime(DAY_END_TIME);
            ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: " + "logRemainingTimeInDayNotes" + ": " +"setting day end time");
            try {
                DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().update(lastEntry);
                DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(dailyLog);
            }catch (SQLException e){
                e.printStackTrace();
            }
            return;
        }
        // The filler runs from the last entry's end to 1440 for past days, or to the current
        // minute in lastTimeZone when the log is for today. For example, a past day whose driving
        // ends at 900 gets off duty from 900 to 1440; today at 14:30, the end is 870.
        Long startTime = lastEntry.getmEndTime();
        Long endTime = DAY_END_TIME;
        if(isCurrentDay(dailyLog.getmDay(), lastTimeZone)){
            endTime = RulesHolder.getMinutes(Calendar.getInstance(lastTimeZone));
        }
        // if last entry is driving state then log an OFF duty state till end time of the day
        if(lastEntry.getmDriverState() == DriverState.Driving){
            // After driving, a new off-duty entry is appended, with no location set.
            UnIdentifiedDailyLogEntry remainingEntry = new UnIdentifiedDailyLogEntry(dailyLog);
            remainingEntry.setmStartTime(startTime);
            remainingEntry.setmDriverState(DriverState.OffDuty);
            remainingEntry.setmEndTime(endTime);
            try {
                DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().createIfNotExists(remainingEntry);
                DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(dailyLog);
            }catch (SQLException e){
                e.printStackTrace();
            }
        }else {
            // After off duty, the same entry is stretched instead, so two off-duty entries never
            // sit side by side here. initUnIdentifiedLogList removes this entry on a later run
            // when it stops short of 1440.
            lastEntry.setmEndTime(endTime);
            try {
                DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().update(lastEntry);
                DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().refresh(dailyLog);
            }catch (SQLException e){
                e.printStackTrace();
            }
        }
        ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: " + "logRemainingTimeInDayNotes" + ": " + "setting driver state to off duty");
    }

    /**
     * check if given string date is current day
     * @param day
     * @param lastTimeZone
     * @return
     */
    private boolean isCurrentDay(String day,TimeZone lastTimeZone) {
        // Compares the DateFormatter form of today in the given zone with the stored day string,
        // so both must use the same format. Any difference in form counts as another day.
        Calendar calendar = Calendar.getInstance(lastTimeZone);
        String currentDay =  DateFormatter.getFormattedDate(calendar);
        if(currentDay.equals(day)){
            return true;
        }
        return false;
    }

    /**
     * Method check if there are any valid daily logs
     * @return
     */
    private boolean hasValidData() {
        // True when any unidentified log exists in the table, from any ELD or any earlier run.
        try {
            List<UnIdentifiedDailyLog> daily_logs = DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().queryForAll();
            if(daily_logs != null && !daily_logs.isEmpty()){
                return true;
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sync unidentified logs to server if network is available.
     * On success the synced logs are fetched from server if requested
     */
    private boolean mIsSyncing = false;
    /**
     * Uploads every stored log, not only the current ELD's. The pending flag is set true before
     * the request and on every failure path. It is cleared only when the table is empty or the
     * server accepts the upload, and later PROCESS_PARTIAL_DATA_IF_ANY tasks retry while it stays
     * true. Local logs are not deleted on success.
     */
    private void syncUnIdentifiedLogs(final Context context, final boolean isFetchSynctedLog) {
        final PreferencesHelper prefHelper = new PreferencesHelper(context);

        //if mobile is configured as AOBRD then unidentified logs are not synced
        if(prefHelper.getIsAOBRD()){
            // AOBRD mode skips the upload without touching the pending flag.
            return;
        }
        if(!NetworkUtils.isOnline(context)){
            ConnectionLog.d("CONNECTION-PREF","set true from syncing n/w check");
            // Offline: the logs are marked as pending so a later task retries.
            prefHelper.setHasUnIdentifiedLogToSync(true);
            return;
        }

        List<UnIdentifiedDailyLog> daily_logs;

        try {
            daily_logs = DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().queryForAll();
            if(daily_logs == null || daily_logs.isEmpty()){
                //no un identified logs present to sync hence return;
                ConnectionLog.d("CONNECTION-PREF","set false from syncing no unidentified logs");
                // An empty table clears the flag, since nothing is left to retry.
                prefHelper.setHasUnIdentifiedLogToSync(false);
                return;
            }
            ConnectionLog.d("CONNECTION-PREF","set true from sync start");
            // Set before sending, so an upload that never reports back still leaves the logs
            // marked as pending.
            prefHelper.setHasUnIdentifiedLogToSync(true);

            // Each daily log is converted to the network model one to one.
            ArrayList<UnIdentifiedDriverLog> list = new ArrayList<>();

            for(UnIdentifiedDailyLog unIdentifiedDailyLog : daily_logs){
                list.add(new UnIdentifiedDriverLog(unIdentifiedDailyLog));
            }

            ConnectionLog.d("CONNECTION","Upload UD logs to server");
            ConnectionLog.d("UD_THREAD","Sending UD thread"+Thread.currentThread().getName());
            try {
                // The result arrives through the callback; this method returns without waiting for
                // it.
                NetworkProvider.getProvider().enqueueCall(
                        NetworkProvider.getProvider().getUnIdentifiedDriverService().sendUnIdentifiedDriverLog(list),
                        new ApiCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                ConnectionLog.d("CONNECTION","Successfully synced UD logs to server");
                                //set has unidentified logs to sync to false as now no un identified log present
                                ConnectionLog.d("CONNECTION-PREF","set true false sync success");
                                // Clearing the flag makes the next batch run wipe and rebuild the
                                // local logs instead of extending them.
                                prefHelper.setHasUnIdentifiedLogToSync(false);
                                if(isFetchSynctedLog) {
                                    ConnectionLog.d("UD_THREAD", "fetching log from server- send UD success" + Thread.currentThread().getName());
                                    // The fetch uses a blocking call, so it is moved onto the io
                                    // scheduler instead of running on the callback's thread.
                                    Schedulers.io().scheduleDirect(() -> fetchUnIdentifiedLogsFromServer(context));
                                }

                            }

                            @Override
                            public void onFailure(ApiError error) {
                                ConnectionLog.d("CONNECTION-UD","UD Sync Failed. " + error.getMessage());
                                ConnectionLog.d("CONNECTION-PREF","set true from failure");
                                prefHelper.setHasUnIdentifiedLogToSync(true);
                            }
                        });
            }catch (Exception e){
                e.printStackTrace();
                ConnectionLog.d("CONNECTION-PREF","set true from failure");
                // An exception while building or enqueueing the call is handled like a failed
                // upload.
                prefHelper.setHasUnIdentifiedLogToSync(true);
            }
        }catch (SQLException e){
            e.printStackTrace();
            // A failed table query returns without changing the flag.
            return;
        }
    }

    /**
     * Fetch unIdentified logs for the connected ELD from server,
     * store them locally and recalculate the unidentified driving diagnostic
     */
    private void fetchUnIdentifiedLogsFromServer(final Context context) {
        //if mobile is configured as AOBRD then unidentified logs are not fetched
        if(new PreferencesHelper(context).getIsAOBRD()){
            return;
        }
        // Offline simply returns. Unlike the upload, no flag records that a fetch is still owed.
        if(!NetworkUtils.isOnline(context)){
            ConnectionLog.d("CONNECTION-PREF","set true from syncing n/w check");
            return;
        }

        // mIsSyncing blocks a second fetch on the same instance while one is running. Because
        // createTask makes a new instance each time, separate tasks do not see each other's flag.
        if(mIsSyncing) return;
        UnIdentifiedDriverLogFetchRequest requestBody = new UnIdentifiedDriverLogFetchRequest();
        // Without a connected ELD address there is nothing to request, so no fetch runs.
        if(EldService.getDeviceAddress(context) != null) {
            requestBody.setEldAuthValue(EldService.getDeviceAddress(context));
            mIsSyncing = true;
            ConnectionLog.d("UD","fetching log from server for: "+EldService.getDeviceAddress(context));
            ConnectionLog.d("UD_THREAD","Calling api service"+Thread.currentThread().getName());
           try {
               // executeCall blocks and returns the server's logs for this ELD. Any exception
               // thrown in this block lands in the catch below.
               ArrayList<UnIdentifiedDriverLog> synched_logs = NetworkProvider.getProvider().executeCall(
                       NetworkProvider.getProvider().getUnIdentifiedDriverService().getAllUnIdentifiedDriverLog(requestBody));
               // The flag is cleared on both the success and failure paths.
               mIsSyncing = false;
               updateSyncedLogs(synched_logs);
               ConnectionLog.d("UD_THREAD","Success of Fetch UD log"+Thread.currentThread().getName());
               // Diagnostics are recalculated only after a successful fetch.
               calculateMalFunctions(context);
           }catch (Exception e){
               e.printStackTrace();
               ConnectionLog.d("UD","fetching log from server failed");
               mIsSyncing = false;
           }
        }
    }

    /**
     * Update synced logs to local database from network request
     * Clear all existing records in the database and update the fetched records from server
     * @param synched_logs
     */
    private void updateSyncedLogs(ArrayList<UnIdentifiedDriverLog> synched_logs) {
        // The server's answer replaces the synced tables wholesale. Both are cleared first, so
        // logs the server no longer returns disappear locally.
        Dao<UnIdentifiedSyncedLog,Long> unIdentifiedSyncedDailyLogDao = DatabaseProvider.getInstance().getUnIndentifiedSyncedDailyLogDao();
        Dao<UnIdentifiedSyncedDailyLogEntry,Long> unIdentifiedSyncedDailyLogEntryDao = DatabaseProvider.getInstance().getUnIdentifiedSyncedDailyLogEntryDao();
        try{
            unIdentifiedSyncedDailyLogDao.deleteBuilder().delete();
            unIdentifiedSyncedDailyLogEntryDao.deleteBuilder().delete();
        }catch (SQLException e){
            e.printStackTrace();
        }
        for(UnIdentifiedDriverLog driverLog: synched_logs){
            // Each synced log is written first, and its entries are then created with that log as
            // their parent.
            UnIdentifiedSyncedLog syncedLog = UnIdentifiedSyncedLog.createFromNetwork(driverLog);
            try {
                unIdentifiedSyncedDailyLogDao.createIfNotExists(syncedLog);
            }catch (SQLException e){
                e.printStackTrace();
            }

            UnIdentifiedDriverLog.UnIdentifiedLogEntry[] logEntries = driverLog.getmDailyLogEntries();

            for(UnIdentifiedDriverLog.UnIdentifiedLogEntry logEntry : logEntries){
                UnIdentifiedSyncedDailyLogEntry dailyLogEntry = UnIdentifiedSyncedDailyLogEntry.createFromNetwork(logEntry,syncedLog);
                try {
                    unIdentifiedSyncedDailyLogEntryDao.createIfNotExists(dailyLogEntry);
                }catch (SQLException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Calculate synched logs and set unidentified records log malfunction
     * If unidentified driving today reaches 30 minutes then set a diagnostic event
     * @param context
     */
    private void calculateMalFunctions(Context context) {
        ConnectionLog.d("UD_THREAD","calculating malfunction"+Thread.currentThread().getName());
        // Reads only the synced tables that updateSyncedLogs filled from the server.
        Dao<UnIdentifiedSyncedLog,Long> unidentifiedSyncedDailyLogDao = DatabaseProvider.getInstance().getUnIndentifiedSyncedDailyLogDao();
        List<UnIdentifiedSyncedLog> syncedLogs = null;
        try {
            syncedLogs = unidentifiedSyncedDailyLogDao.queryForAll();
        }catch (SQLException e){
            e.printStackTrace();
        }

        // With no synced logs, the diagnostic is removed. A cleared event is logged only when the
        // reported preference says one was reported.
        if(syncedLogs == null || syncedLogs.isEmpty()){
            RulesHolder.getInstance().removeDataDiagnosticEvent(ViolationType.UNIDENTIFIED_DRIVER_FOUND);
            if(new PreferencesHelper(context).getIsReportedUnIdentifiedDiagnostics()
                    ){
                new PreferencesHelper(context).setHasUnidentifiedDiagnostics(false);
                logMalfunctionEvent(EldMalfunctionCode.UNIDENTIFIED_DRIVING_RECORD_DATA_DIAGNOSTIC,false,context);
            }
            return;
        }

        // Today is judged in the last recorded time zone, the same choice processBatchData makes.
        TimeZone timeZone = TimeZone.getDefault();
        PreferencesHelper prefHelper = new PreferencesHelper(context);
        if(prefHelper.getLastTimeZone() != null && prefHelper.getLastTimeZone().length() > 0) {
            timeZone = TimeZone.getTimeZone(prefHelper.getLastTimeZone());
        }
        // These are minute totals of driving entries: totalSum covers all synced days, and
        // currentDaySum covers today only.
        int totalSum = 0;
        int currentDaySum = 0;
        for(UnIdentifiedSyncedLog syncedLog : syncedLogs){
            ForeignCollection<UnIdentifiedSyncedDailyLogEntry> logEntries = syncedLog.getmEntries();
            if(logEntries == null || logEntries.isEmpty()) continue;
            boolean isCurrentDay = isCurrentDay(syncedLog.getmDay(), timeZone);

            for(UnIdentifiedSyncedDailyLogEntry logEntry : logEntries){
                if(logEntry.getmDriverState() == DriverState.Driving){
                    // Example: today's driving entries from 10 to 25 and from 100 to 120 give 15
                    // plus 20, which is 35.
                    totalSum += logEntry.getmEndTime() - logEntry.getmStartTime();
                    if(isCurrentDay){
                        currentDaySum += logEntry.getmEndTime() - logEntry.getmStartTime();
                    }
                }
            }
        }
        ConnectionLog.d("UD","Current Day sum -->"+currentDaySum);
        // Thirty or more driving minutes today set the diagnostic and log it. Otherwise the
        // diagnostic is cleared only when all synced days total 15 minutes or less. With today at
        // 10 and a total of 40, neither branch runs and the current state stays.
        if(currentDaySum >= 30){//add a diagnostic event and report it
            RulesHolder.getInstance().addDataDiagnosticEvent(ViolationType.UNIDENTIFIED_DRIVER_FOUND, AlertSeverity.ORANGE);
            ConnectionLog.d("UD","added UD diaganostic event");
            new PreferencesHelper(context).setHasUnidentifiedDiagnostics(true);
            logMalfunctionEvent(EldMalfunctionCode.UNIDENTIFIED_DRIVING_RECORD_DATA_DIAGNOSTIC,true,context);
        }else if(totalSum <= 15){
            RulesHolder.getInstance().removeDataDiagnosticEvent(ViolationType.UNIDENTIFIED_DRIVER_FOUND);
            ConnectionLog.d("UD","Cleared UD diaganostic event");
            if(new PreferencesHelper(context).getIsReportedUnIdentifiedDiagnostics()
                    ){
                new PreferencesHelper(context).setHasUnidentifiedDiagnostics(false);
                logMalfunctionEvent(EldMalfunctionCode.UNIDENTIFIED_DRIVING_RECORD_DATA_DIAGNOSTIC,false,context);
            }
        }
    }

    /**
     * Set or clear malfunction event on detecting unidentified log for a time based on parameter
     * If set true then malfunction event is set if not present
     * if set is false clear the present malfunction event
     * @param malfunctionCode
     * @param isSet
     */
    private void logMalfunctionEvent(EldMalfunctionCode malfunctionCode, boolean isSet, Context context){
        // Writes one set or cleared value for the code into today's daily log and flags its latest
        // entry, unless a matching state is already recorded.
        if(malfunctionCode == null) return;
        try{
            DailyLog dailyLog = RulesHolder.getInstance().getDailyLogForToday();

            // When today's daily log does not exist yet, it is created through initDay so the
            // event has a log to attach to.
            if(dailyLog == null) {
                ConnectionLog.d("DAY_SWITCH","calling init day from log malfunction event 2");
                RulesHolder.getInstance().initDay();
                dailyLog = RulesHolder.getInstance().getDailyLogForToday();
            }

            ForeignCollection<DailyLogValue> dailyLogValues = dailyLog.getValues();
            //check if malfunction is already present, if yes return (no need to add again)
            if(dailyLogValues != null && !dailyLogValues.isEmpty()) {
                for (DailyLogValue value : dailyLogValues) {
                    // Only values equal to this code are considered. A value of the set type
                    // counts as already set, and any other type counts as already cleared. The
                    // method returns at the first match that agrees with the requested state, so a
                    // history holding both kinds makes either request return early.
                    if(value.getValue() != null && value.getValue().equals(malfunctionCode.getCode())){

                        boolean alreadySet = (value.getType() == DailyLogValueType.ELD_MALFUNCTION_CODE);

                        if (alreadySet && isSet) {//already set
                            return;
                        }
                        if (!alreadySet && !isSet) {//already cleared
                            return;
                        }
                    }
                }
            }

            DailyLogValue dailyLogValue = new DailyLogValue(dailyLog);

            dailyLogValue.setType(isSet ? DailyLogValueType.ELD_MALFUNCTION_CODE : DailyLogValueType.ELD_MALFUNCTION_CLEARED_CODE);

            dailyLogValue.setValue(malfunctionCode.getCode());
            // The event time is the current minute taken from RulesHolder's calendar.
            dailyLogValue.setValueTime(RulesHolder.getMinutes(RulesHolder.getInstance().getCalendar()));
            // Meta info is attached only when RulesHolder.getPC() is false.
            if (!RulesHolder.getInstance().getPC()) {
                EldMetaInfoSetter.setMetaInfo(context, dailyLogValue);
            }

            ConnectionLog.d("MALFUNCTION_TAG","adding malfunction "+dailyLogValue.getEventId()+":"+dailyLogValue.getType()+":"+dailyLogValue.getValue()+ " date="+dailyLog.getDay());

            // set event occurred flag in daily log
            LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
            // After sorting by the entries' natural order, the last element is taken as the
            // current entry.
            Collections.sort(entries);
            DailyLogEntry dailyLogEntry = entries.getLast();
            // The entry is refreshed first so the flag is set on its stored fields before the
            // update.
            DatabaseProvider.getInstance().getDailyLogEntryDao().refresh(dailyLogEntry);
            // Data-diagnostic codes set the data-diagnostic flag and other codes set the
            // malfunction flag. Both flags are only ever set to true here, even when clearing.
            if (malfunctionCode.isDataDiagnostic())
                dailyLogEntry.setDataDiagnosticEventOccurred(true);
            else
                dailyLogEntry.setMalfunctionEventOccurred(true);
            // The entry is updated before the value is created, so if the update throws, no value
            // is written.
            DatabaseProvider.getInstance().getDailyLogEntryDao().update(dailyLogEntry);
            DatabaseProvider.getInstance().getDailyLogValueDao().create(dailyLogValue);
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Function is to process unproceessed batchdata remaining from previous session
     * since whenever the App is closed from previous session there might be some unprocessed batch data left in the
     * EldBatchData table.
     */
    private void processSyncedDataIfAny(Context mContext) {
        try {
            // The rows are read and then deleted at once, which is why processBatchData is called
            // with deleteAfter false.
            final List<EldBatchData> records = DatabaseProvider.getInstance().getEldBatchDataDao().queryForAll();
            DatabaseProvider.getInstance().getEldBatchDataDao().deleteBuilder().delete();
            if(records != null && !records.isEmpty()){

                // Continues or rebuilds local logs the same way PROCESS_LOG does, but emits
                // nothing and shows no notification.
                processBatchData(records,records.size(),mContext,false);

                // If the table holds no log, the pending flag is left as it was.
                if(!hasValidData()){
                    return;
                }


                ConnectionLog.d("CONNECTION-PREF","set true from processSyncedDataIfAny");
                // Marks the produced logs for upload. subscribe checks this flag right after this
                // method returns.
                new PreferencesHelper(mContext).setHasUnIdentifiedLogToSync(true);
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
    }



}
