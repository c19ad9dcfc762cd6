/*
 * Detects ELD malfunctions and data-diagnostic conditions, records them in today's daily log and
 * reports them through RulesHolder and app broadcasts. Condition events are posted onto a queue
 * that start hands to a MalfunctionAnalyzerThread. processEvent stores each event's value in a map
 * keyed by event type, and the candidate rules read that map. Separately, a scheduled ticker polls
 * every candidate on a fixed delay. A detected code is written as a daily log value only when it
 * differs from the last value with that code, and it flags the latest log entry. start and stop
 * are synchronized and switch a started flag, so repeated calls are ignored.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.DailyLogValueType;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldMetaInfoSetter;
import com.syrabex.gorillatracks.services.eld.malfunctions.candidates.DataRecordingMalfunction;
import com.syrabex.gorillatracks.services.eld.malfunctions.candidates.EngineSynchronizationMalfunction;
import com.syrabex.gorillatracks.services.eld.malfunctions.candidates.MissingRequiredDataMalfunction;
import com.syrabex.gorillatracks.services.eld.malfunctions.candidates.PositioningMalfunction;
import com.syrabex.gorillatracks.services.eld.malfunctions.candidates.PowerMalfunction;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.sql.SQLException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MalfunctionsAnalyzer {

    public static final String MALFUNCTION_MRDD_TAG = "MALFUNCTION_DEBUG";
    public static final String MALFUNCTION_PCM_TAG = "MALFUNCTION_DEBUG";
    public static final String MALFUNCTION_DRCM_TAG = "MALFUNCTION_DEBUG";
    public static final String MALFUNCTION_ESM_TAG = "MALFUNCTION_DEBUG";
    public static final String MALFUNCTION_PWM_TAG = "MALFUNCTION_DEBUG";

    /**
     * Broadcast action sent on every reported change. EXTRA_IS_DIAGNOSTIC_EVENT is true for a
     * data-diagnostic code and false for a malfunction or a removal;
     * EXTRA_IS_DIAGNOSTIC_EVENT_REMOVED is added only when a diagnostic event was cleared.
     */
    public static String ACTION_DATA_DIAGNOSTIC_EVENT = "com.app.fleetlocate.services.eld.malfunctions.ACTION_DATA_DIAGNOSTIC_EVENT";
    public static String EXTRA_IS_DIAGNOSTIC_EVENT = "IsDiagnosticEvent";
    public static String EXTRA_IS_DIAGNOSTIC_EVENT_REMOVED = "IsDiagnosticEventRemoved";

    /**
     * In seconds: the ticker first runs 15 seconds after start, then 15 seconds after each run
     * finishes.
     */
    private static final long TICK_DELAY = 15;

    private final MalfunctionEventsGenerator mMalfunctionEventsGenerator;
    private MalfunctionAnalyzerThread mThread;
    /**
     * Latest value seen for each condition type, overwritten on every processed event; candidates
     * evaluate their rules against this whole map, not just the triggering event.
     */
    private EnumMap<MalfunctionConditionEventType, Boolean> mEvents = new EnumMap<>(MalfunctionConditionEventType.class);
    private LinkedBlockingQueue<MalfunctionConditionEvent> mEventsQueue;
    /**
     * Guards start and stop so each only acts when the state actually changes.
     */
    private boolean mStared;
    private Application mApplicationContext;
    /**
     * Read once per start; while true, data-diagnostic codes are not written to the daily log, but
     * malfunction codes still are.
     */
    private boolean mHasExempt;
    private ScheduledExecutorService mExecutor;
    private long mGpsMissedTimeStart = -1;

    private EnumMap<MalfunctionConditionEventType, Boolean> mPcmCheckFalseEvent = new EnumMap<>(MalfunctionConditionEventType.class);
    private EnumMap<MalfunctionConditionEventType, Boolean> mPcmCheckTrueEvent = new EnumMap<>(MalfunctionConditionEventType.class);
    /**
     * Both the ticker and processEvent walk these candidates in this fixed order, and one instance
     * of each lives for the analyzer's lifetime, reset on every start.
     */
    private final MalfunctionCandidate[] mCandidates = {new DataRecordingMalfunction(),
            new PowerMalfunction(), new MissingRequiredDataMalfunction(), new EngineSynchronizationMalfunction(), new PositioningMalfunction()};
    private Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // A candidate returning null from tick means no condition this round. A non-null code
            // is first logged as an active malfunction code and then routed by its kind.
            for (MalfunctionCandidate candidate : mCandidates) {
                EldMalfunctionCode code = candidate.tick();
                logMalfunctionEvent(code, true);
                if (code != null) {
                    if (!code.isDataDiagnostic()) {
                        // The server is notified only when no alert exists yet for this violation
                        // type, and the candidate is reset only in that case. The violation is
                        // added and broadcast on every tick that returns a code.
                        if (!RulesHolder.getInstance().getAlertsForMalfunctions().containsKey(code.getViolationType())) {
                            RulesHolder.getInstance().sendMalfunctionToServer(code.getViolationType(), mApplicationContext);
                            candidate.reset();
                        }
                        RulesHolder.getInstance().addMalfunctionViolation(code.getViolationType());
                        mApplicationContext.sendBroadcast(new Intent(ACTION_DATA_DIAGNOSTIC_EVENT).putExtra(EXTRA_IS_DIAGNOSTIC_EVENT, false));
                    } else {
                        mApplicationContext.sendBroadcast(new Intent(ACTION_DATA_DIAGNOSTIC_EVENT).putExtra(EXTRA_IS_DIAGNOSTIC_EVENT, true));
                        RulesHolder.getInstance().addDataDiagnosticEvent(code.getDataDiagnosticViolationType(), AlertSeverity.ORANGE);
                    }
                } else {
                    // no code this tick: clear a previously raised data diagnostic event
                    boolean removed = (candidate.getmCodeDD() != null) && RulesHolder.getInstance().removeDataDiagnosticEvent(candidate.getmCodeDD().getViolationType());

                    if (removed)
                        mApplicationContext.sendBroadcast(new Intent(ACTION_DATA_DIAGNOSTIC_EVENT).putExtra(EXTRA_IS_DIAGNOSTIC_EVENT, false).putExtra(EXTRA_IS_DIAGNOSTIC_EVENT_REMOVED, true));
                }
            }
        }
    };

    public MalfunctionsAnalyzer(Application applicationContext) {
        this.mApplicationContext = applicationContext;
        // The generator receives a back-reference to this analyzer and is started and stopped
        // together with it.
        mMalfunctionEventsGenerator = new MalfunctionEventsGenerator(applicationContext, this);

        mPcmCheckFalseEvent.put(MalfunctionConditionEventType.ELD_LOCATION, false);
        mPcmCheckTrueEvent.put(MalfunctionConditionEventType.ELD_LOCATION, true);
    }

    /**
     * The log flag picks the value type: true writes ELD_MALFUNCTION_CODE, false writes
     * ELD_MALFUNCTION_CLEARED_CODE. A null code does nothing. SQL failures are printed and
     * swallowed, so a failed write is not retried.
     */
    private void logMalfunctionEvent(EldMalfunctionCode code, boolean log) {
        if (code != null) {
            if (mHasExempt && code.isDataDiagnostic()) return;
            try {
                DailyLog dailyLog = RulesHolder.getInstance().getDailyLogForToday();
                // Creates today's log on demand so the new value always has a parent log.
                if (dailyLog == null) {
                    RulesHolder.getInstance().initDay();
                    dailyLog = RulesHolder.getInstance().getDailyLogForToday();
                }
                DailyLogValue dailyLogValue = RulesHolder.getInstance().getLastDailyLogValueWithMalfunctionCode(code);
                // The last stored value carrying this code decides whether a new row is needed,
                // which keeps repeated ticks from writing the same state again.
                if (shouldAddNewMalfunctionEvent(dailyLogValue, code, log)) {
                    DailyLogValue createdDailyLogValue = new DailyLogValue(dailyLog);
                    createdDailyLogValue.setType(log ? DailyLogValueType.ELD_MALFUNCTION_CODE : DailyLogValueType.ELD_MALFUNCTION_CLEARED_CODE);
                    createdDailyLogValue.setValue(code.getCode());
                    // Time is stored as minutes taken from RulesHolder's calendar, not as a full
                    // timestamp.
                    createdDailyLogValue.setValueTime(RulesHolder.getMinutes(RulesHolder.getInstance().getCalendar()));
                    if (!RulesHolder.getInstance().getPC())
                        EldMetaInfoSetter.setMetaInfo(mApplicationContext, createdDailyLogValue);


                    Log.d("MALFUNCTION", "adding malfunction " + createdDailyLogValue.getEventId() + ":" + createdDailyLogValue.getType() + ":" + createdDailyLogValue.getValue()+" date="+dailyLog.getDay());
                    // The entries are copied and sorted so the last element is the greatest entry
                    // by their natural order. An empty entry list makes getLast throw
                    // NoSuchElementException, which the SQLException handler does not catch.
                    LinkedList<DailyLogEntry> entries = new LinkedList<>();
                    entries.addAll(dailyLog.getEntries());
                    Collections.sort(entries);
                    DailyLogEntry entity = entries.getLast();
                    // Reloads the entry from the database before setting the flag, so the update
                    // writes current column values instead of whatever the in-memory copy held.
                    DatabaseProvider.getInstance().getDailyLogEntryDao().refresh(entity);
                    if (code.isDataDiagnostic()) {
                        entity.setDataDiagnosticEventOccurred(true);
                    } else {
                        entity.setMalfunctionEventOccurred(true);
                    }
                    DatabaseProvider.getInstance().getDailyLogEntryDao().update(entity);
                    DatabaseProvider.getInstance().getDailyLogValueDao().create(createdDailyLogValue);
                } else {
                    Log.d("MALFUNCTION", "Malfunction entry not entered");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear scan that matches only active malfunction values (ELD_MALFUNCTION_CODE) with the same
     * code string; cleared values are ignored, and an empty collection returns false.
     */
    public static boolean isMalfunctionDailyLogValuePresent(ForeignCollection<DailyLogValue> values, EldMalfunctionCode code) {
        boolean isPresent = false;
        for (DailyLogValue logValue : values) {
            if (logValue.getType() == DailyLogValueType.ELD_MALFUNCTION_CODE && logValue.getValue().equals(code.getCode())) {
                isPresent = true;
                break;
            }
        }
        return isPresent;
    }

    /**
     * Returns false only for an exact repeat: the previous value has the same code and the same
     * state. Example: the last value is the code as ELD_MALFUNCTION_CODE and isMalfunction is
     * true, so the result is false and nothing is written. If the last value is
     * ELD_MALFUNCTION_CLEARED_CODE, the result is true and a new value is added. No previous
     * value, or one with a different code, also returns true.
     */
    public static boolean shouldAddNewMalfunctionEvent(DailyLogValue v, EldMalfunctionCode code, Boolean isMalfunction) {
        return v == null || !v.getValue().equals(code.getCode()) ||
                !((isMalfunction && (v.getType() == DailyLogValueType.ELD_MALFUNCTION_CODE)) ||
                        (!isMalfunction && (v.getType() == DailyLogValueType.ELD_MALFUNCTION_CLEARED_CODE)));
    }

    public synchronized void start() {
        if (mStared) {
            Log.d("MALFUNCTION", "already started.");
            return;
        }
        Log.d("MALFUNCTION", "starting....");
        // The exemption is captured here, so a preference change takes effect only on the next
        // start.
        mHasExempt = new PreferencesHelper(mApplicationContext).isExemptFromEld();
        // A fresh queue per start means events queued before a stop are not carried into the new
        // thread. postEvent needs start to have run at least once, because the queue is null until
        // then.
        mEventsQueue = new LinkedBlockingQueue<>();
        // Interrupts any previous analyzer thread before a new one is created, so two threads are
        // not left holding queues.
        stopThread();
        for (MalfunctionCandidate candidate : mCandidates) {
            candidate.reset();
        }
        mThread = new MalfunctionAnalyzerThread(mEventsQueue, this);
        mThread.start();
        mMalfunctionEventsGenerator.start();
        // A new executor is built on every start because stop shuts the previous one down, and a
        // shut-down executor cannot schedule again.
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mExecutor.scheduleWithFixedDelay(mTicker, TICK_DELAY, TICK_DELAY, TimeUnit.SECONDS);
        mStared = true;
    }


    private void stopThread() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    public synchronized void stop() {
        if (!mStared) {
            Log.d("MALFUNCTION", "already stopped.");
            return;
        }
        Log.d("MALFUNCTION", "already stopping.");
        // The flag is cleared before teardown. mEvents and the candidates keep their state until
        // the next start resets the candidates.
        mStared = false;

        stopThread();
        // shutdown lets a tick already in progress finish but schedules no further runs, and it
        // does not wait for that run.
        mExecutor.shutdown();
        mMalfunctionEventsGenerator.stop();
    }

    /**
     * The queue is an unbounded LinkedBlockingQueue, so put does not wait for space. If the
     * calling thread is interrupted, the stack trace is printed and the event is dropped.
     */
    protected void postEvent(MalfunctionConditionEvent event) {
        try {
            mEventsQueue.put(event);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only candidates that rely on the incoming event type are re-evaluated. Any code they return
     * is recorded with the cleared type (log flag false). A data-diagnostic code is additionally
     * raised in RulesHolder at orange severity and broadcast.
     */
    protected void processEvent(MalfunctionConditionEvent e) {
        mEvents.put(e.getType(), e.isValue());
        for (MalfunctionCandidate candidate : mCandidates) {
            if (candidate.reliesOn(e.getType())) {
                EldMalfunctionCode code = candidate.processRule(mEvents);
                logMalfunctionEvent(code, false);
                if (code != null && code.isDataDiagnostic()) {
                    RulesHolder.getInstance().addDataDiagnosticEvent(code.getDataDiagnosticViolationType(), AlertSeverity.ORANGE);
                    mApplicationContext.sendBroadcast(new Intent(ACTION_DATA_DIAGNOSTIC_EVENT).putExtra(EXTRA_IS_DIAGNOSTIC_EVENT, true));
                }
            }
        }
    }

    /**
     * The containsKey check avoids unboxing a missing map entry; driving mode counts as true only
     * after an IS_IN_DRIVING_MODE event carrying true has been processed.
     */
    private boolean isInDrivingMode() {
        return mEvents.containsKey(MalfunctionConditionEventType.IS_IN_DRIVING_MODE)
                && mEvents.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE);
    }

    private void logPcmInfo() {
        PreferencesHelper preferencesHelper = new PreferencesHelper(mApplicationContext);
        MalfunctionLog.d(MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION, "Driver status -->", RulesHolder.getInstance().getCurrentState().getNetworkName());
        MalfunctionLog.d(MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION, "Driving state -->", "" + isInDrivingMode());
        MalfunctionLog.d(MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION, "GPS missed time -->", "" + RulesHolder.getFormattedDateForMalfunctionReport());
        MalfunctionLog.d(MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION, "Last known location Lat, Lng -->", preferencesHelper.getEldLatitude() + ", " + preferencesHelper.getEldLongitude());
    }

    private void checkPCM() {
        if (mEvents.containsKey(MalfunctionConditionEventType.ELD_LOCATION)) {
            if (!mEvents.get(MalfunctionConditionEventType.ELD_LOCATION)) {
                long minutesAfterGpsMissed = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - mGpsMissedTimeStart);
                if (isInDrivingMode()
                        && minutesAfterGpsMissed >= 60 && !RulesHolder.getInstance().getAlertsForMalfunctions().containsKey(EldMalfunctionCode.POSITIONING_COMPLIANCE_MALFUNCTION.getViolationType())) {
                    MalfunctionLog.d(MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION, "Minutes after GPS missed -->", "" + minutesAfterGpsMissed);
                    MalfunctionLog.d(MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION, "Driver status -->", RulesHolder.getInstance().getCurrentState().getNetworkName());
                    MalfunctionLog.d(MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION, "Driving state -->", "" + isInDrivingMode());
                    ConnectionLog.i(MALFUNCTION_PCM_TAG, "Minutes after gps missed -->" + minutesAfterGpsMissed);
                    RulesHolder.getInstance().sendMalfunctionToServer(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION, mApplicationContext);

                    logMalfunctionEvent(EldMalfunctionCode.POSITIONING_COMPLIANCE_MALFUNCTION, true);

                    RulesHolder.getInstance().addMalfunctionViolation(EldMalfunctionCode.POSITIONING_COMPLIANCE_MALFUNCTION.getViolationType());
                    mApplicationContext.sendBroadcast(new Intent(ACTION_DATA_DIAGNOSTIC_EVENT).putExtra(EXTRA_IS_DIAGNOSTIC_EVENT, false));
                }
            } else {
                mGpsMissedTimeStart = -1;
            }
        }

    }


}
