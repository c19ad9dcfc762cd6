/*
 * Turns Android broadcasts and periodic device checks into true/false malfunction condition events
 * that are posted to a MalfunctionsAnalyzer. start registers receivers for Bluetooth state, ELD
 * status, events, data and location, rules results and movement. It also schedules a 15-second
 * check of free storage, the cabin beacon and odometer-versus-GPS distance on a single-thread
 * executor. stop unregisters the receivers and stops the executor. Every condition goes through
 * processEvent. ELD data readings feed a one-hour odometer sample queue and, while the stored
 * engine status is on, per-reading odometer and engine-hours checks whose previous readings live
 * in static fields.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldEvent;
import com.syrabex.gorillatrack.model.eld.EldEventType;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionTarget;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionType;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.services.DoublesHelper;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;
import com.syrabex.gorillatracks.services.ibeacon.IBeaconMonitoringService;
import com.syrabex.gorillatracks.services.position.PositionTrackerService;
import com.syrabex.gorillatracks.services.rules.AlertsService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.utils.FirebaseUtils;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.BLUETOOTH_DISCONNECTED;
import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.ELD_FOUND_IN_SCANNING;
import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.ENGINE_ON;
import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.INTERNAL_MEMORY_LOW_SPACE;
import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.I_BEACON_IN_RANGE;
import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.MOVING;
import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.TAMPERED;

public class MalfunctionEventsGenerator
{
    /**
     * Largest rise allowed between two consecutive odometer readings before ODOMETER_JUMP is
     * reported, in the odometer's own units.
     */
    private static final double ODOMETER_JUMP_THRESHOLD = 100;
    /**
     * Speed above which an unchanged odometer or engine-hours value opens a static frame.
     * ENGINE_HOURS_GREATER needs a speed at or above it, and a speed at or below it closes an open
     * odometer frame.
     */
    private static final double ENGINE_SPEED_VALIDATION = 10.0;
    /**
     * Width of the sliding window in checkOdometer: 3,600,000 ms.
     */
    private static final int HOUR_FRAME = 60 * 60 * 1000;
    /**
     * The odometer must stay unchanged while moving for more than 900,000 ms before
     * ODOMETER_STATIC can be true.
     */
    private static final int ODOMETER_VALIDATION_INTERVAL = 15 * 60 * 1000;
    /**
     * Same rule for engine hours, with 3,600,000 ms.
     */
    private static final int ENGINE_HOURS_VALIDATION_INTERVAL = 60 * 60 * 1000;

    private static final long SIZE_KB = 1024L;
    private static final long SIZE_MB = SIZE_KB * SIZE_KB;
    private static final long SIZE_GB = SIZE_MB * SIZE_KB;
    /**
     * Free-space floor for the data partition: 50 × 1,048,576 = 52,428,800 bytes.
     */
    private static final long SIZE_LIMIT = SIZE_MB * 50;

    /**
     * Allowed gap, in miles, between GPS distance and odometer distance over the past hour.
     */
    private static final double DISTANCE_DIFF_THRESHOLD = 5;

    /**
     * Seconds before the first run of mCheckStates and between the end of one run and the start of
     * the next.
     */
    private static final int CHECK_DELAY = 15;

    private Context mContext;
    private MalfunctionsAnalyzer mMalfunctionsAnalyzer;
    /**
     * ELD targets now reporting NO_DATA. Set semantics make a repeated NO_DATA or NO_MALFUNCTION
     * for the same target a no-op, so each transition is logged once. start resets it.
     */
    private EnumSet<EldMalfunctionTarget> mEldMalfunctionTargets = EnumSet.noneOf(EldMalfunctionTarget.class);
    private DriverState mLastDriverState = null;
    /**
     * Timestamped odometer readings appended on the receiver side and pruned on the executor
     * thread, so two threads share this queue.
     */
    private ConcurrentLinkedQueue<EngineDataRecord> mOdometerRecords = new ConcurrentLinkedQueue<>();

    /**
     * Start of an open static frame, or null when none is open. These static fields are shared by
     * all instances and survive stop and start.
     */
    private static EngineDataRecord odometerStaticSinceRecord;
    private static EngineDataRecord engineHoursStaticSinceRecord;
    /**
     * Last readings used for comparisons. They stay null until the first ELD data reading with the
     * engine on.
     */
    private static EngineDataRecord previousOdometerRecord;
    private static EngineDataRecord previousEngineHoursRecord;

    private final PreferencesHelper mPrefsHelper;
    private ScheduledExecutorService mExecutor;

    /**
     * Only STATE_OFF and STATE_ON post an event. Transitional states, and a missing extra that
     * defaults to -1, post nothing.
     */
    private BroadcastReceiver mBluetoothState = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)
            {
                processEvent(new MalfunctionConditionEvent(BLUETOOTH_DISCONNECTED, true));
            }

            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON)
            {
                processEvent(new MalfunctionConditionEvent(BLUETOOTH_DISCONNECTED, false));
            }
        }
    };

    /**
     * Only stores collaborators; nothing listens until start is called.
     */
    public MalfunctionEventsGenerator(Application context, MalfunctionsAnalyzer malfunctionsAnalyzer)
    {
        mContext = context;
        mMalfunctionsAnalyzer = malfunctionsAnalyzer;
        mPrefsHelper = new PreferencesHelper(mContext);
    }

    /**
     * Runs on the executor thread, so these checks never run on the receivers' thread.
     */
    private Runnable mCheckStates = new Runnable()
    {
        @Override
        public void run()
        {
            checkMemory();
            checkIBeacon();

            checkOdometer();
        }
    };

    /**
     * Drops readings older than one hour and takes the first and last remaining values as the
     * window's distance, relying on the queue being in arrival order. For example, in-window
     * readings 1000, 1012 and 1030 give obdDiff 30. A GPS distance of 24 miles differs by 6, which
     * is more than 5, so WRONG_DISTANCE is true; 27 miles differs by 3, so it is false. With no
     * reading in the window, min and max both stay -1 and obdDiff is 0.
     */
    private void checkOdometer()
    {
        long past = System.currentTimeMillis() - HOUR_FRAME;

        List<EngineDataRecord> ineligible = new ArrayList<EngineDataRecord>();

        double min = -1, max = -1;
        for (EngineDataRecord rec : mOdometerRecords)
        {
            if (rec.getTime() < past)
            {
                ineligible.add(rec);
            }
            else
            {
                if (min == -1) min = rec.getValue();
                max = rec.getValue();
            }
        }

        // Pruned after the loop so that the next run starts from the last hour only.
        mOdometerRecords.removeAll(ineligible);

        double obdDiff = max - min;
        double gpsDiff = DoublesHelper.fromMetersToMiles((double) PositionTrackerService.getDistanceForPastHour());

        if (Math.abs(gpsDiff - obdDiff) > DISTANCE_DIFF_THRESHOLD)
        {
            processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.WRONG_DISTANCE, true));
        }
        else
        {
            processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.WRONG_DISTANCE, false));
        }
    }

    /**
     * The first call only seeds previousOdometerRecord and returns, so no checks run on it. A
     * frame opens when a reading equals the previous one while speed exceeds 10. A speed at or
     * below 10 closes the frame and reports ODOMETER_STATIC false.
     */
    private void doOdometerValidation(EldData data)
    {
        if (previousOdometerRecord == null)
        {
            previousOdometerRecord = new EngineDataRecord(System.currentTimeMillis(), data.getOdometer());
            return;
        }

        EngineDataRecord curRecord = new EngineDataRecord(System.currentTimeMillis(), data.getOdometer());

        //start frame
        if (odometerStaticSinceRecord == null && curRecord.getValue() == previousOdometerRecord.getValue() && data.getSpeed() > ENGINE_SPEED_VALIDATION)
        {
            odometerStaticSinceRecord = new EngineDataRecord(System.currentTimeMillis(), curRecord.getValue());
        }
        else if (odometerStaticSinceRecord != null && data.getSpeed() <= ENGINE_SPEED_VALIDATION)
        {
            odometerStaticSinceRecord = null;
            processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.ODOMETER_STATIC, false));
        }

        //frame check
        if (odometerStaticSinceRecord != null && System.currentTimeMillis() - odometerStaticSinceRecord.getTime() > ODOMETER_VALIDATION_INTERVAL)
        {
            processEvent(
                new MalfunctionConditionEvent(
                    MalfunctionConditionEventType.ODOMETER_STATIC,
                    odometerStaticSinceRecord != null && curRecord.getValue() == odometerStaticSinceRecord.getValue()));

            if (curRecord.getValue() != odometerStaticSinceRecord.getValue())
            {
                odometerStaticSinceRecord = null;
            }
        }

        // Compared against the previous reading before it is replaced below. For example, previous
        // 1200 and current 1350 make ODOMETER_JUMP true (150 > 100); current 1190 makes
        // ODOMETER_DECREASED true.
        processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.ODOMETER_NEGATIVE, curRecord.getValue() < 0));

        processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.ODOMETER_DECREASED, curRecord.getValue() < previousOdometerRecord.getValue()));

        processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.ODOMETER_JUMP, (curRecord.getValue() - previousOdometerRecord.getValue()) > ODOMETER_JUMP_THRESHOLD));

        // Updated last so that every check above sees the prior reading.
        previousOdometerRecord = curRecord;
    }

    /**
     * Engine hours are scaled to milliseconds (hours × 3,600,000) so that their change can be
     * compared directly with elapsed wall-clock time. The first call only seeds the previous
     * record. The static frame works like the odometer one, with a one-hour limit.
     */
    private void doEngineHoursValidation(EldData data)
    {
        if (previousEngineHoursRecord == null)
        {
            previousEngineHoursRecord = new EngineDataRecord(System.currentTimeMillis(), data.getEngineHours() * (3600 * 1000.0));
            return;
        }

        EngineDataRecord curRecord = new EngineDataRecord(System.currentTimeMillis(), data.getEngineHours() * (3600 * 1000.0));

        //start frame if needed
        if (engineHoursStaticSinceRecord == null && curRecord.getValue() == previousEngineHoursRecord.getValue() && data.getSpeed() > ENGINE_SPEED_VALIDATION)
        {
            engineHoursStaticSinceRecord = new EngineDataRecord(System.currentTimeMillis(), curRecord.getValue());
        }

        //frame check
        if (engineHoursStaticSinceRecord != null && System.currentTimeMillis() - engineHoursStaticSinceRecord.getTime() > ENGINE_HOURS_VALIDATION_INTERVAL)
        {
            processEvent(
                new MalfunctionConditionEvent(
                    MalfunctionConditionEventType.ENGINE_HOURS_STATIC,
                    engineHoursStaticSinceRecord != null && curRecord.getValue() == engineHoursStaticSinceRecord.getValue()));

            if (curRecord.getValue() != engineHoursStaticSinceRecord.getValue())
            {
                engineHoursStaticSinceRecord = null;
            }

        }

        // True when engine time advanced faster than real time while moving. For example, readings
        // 30,000 ms apart whose engine hours rose by 0.01 h (36,000 ms) give 36,000 > 30,000,
        // which is true if speed is at least 10.
        processEvent(
            new MalfunctionConditionEvent(
                MalfunctionConditionEventType.ENGINE_HOURS_GREATER,
                curRecord.getValue() - previousEngineHoursRecord.getValue() > curRecord.getTime() - previousEngineHoursRecord.getTime() && data.getSpeed() >= ENGINE_SPEED_VALIDATION));

        processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.ENGINE_HOURS_DECREASED, curRecord.getValue() < previousEngineHoursRecord.getValue()));

        previousEngineHoursRecord = curRecord; // Update previous value
    }

    private void checkIBeacon()
    {
        // Below API 18 no I_BEACON_IN_RANGE event is ever posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

        processEvent(new MalfunctionConditionEvent(I_BEACON_IN_RANGE, IBeaconMonitoringService.isDriverCabinBeaconOK()));
    }

    private BroadcastReceiver mMovingStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing "isMoving" extra counts as not moving.
            processEvent(new MalfunctionConditionEvent(MOVING, intent.getBooleanExtra("isMoving", false)));
        }
    };

    /**
     * Both flags are posted for every rules result; at most one of them is true.
     */
    private BroadcastReceiver mRulesReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // result is dereferenced without a check, so a non-null result from
            // AlertsService.getResult is required.
            RulesFullResult result = AlertsService.getResult(intent);

            processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.IS_IN_DRIVING_MODE, result.getCurrentState() == DriverState.Driving));
            processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.IS_IN_ON_DUTY, result.getCurrentState() == DriverState.OnDuty));
        }
    };

    /**
     * An odometer of -1 is treated as no reading. It skips both the sample queue and the
     * validations, and the validations also need the stored engine status to be on.
     */
    private BroadcastReceiver mEldDataReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            EldData data = EldService.getData(intent);

            if (data.getOdometer() != -1)
            {
                mOdometerRecords.add(new EngineDataRecord(System.currentTimeMillis(), data.getOdometer()));

                if (mPrefsHelper.getLastEngineStatus())
                {
                    doOdometerValidation(data);
                    doEngineHoursValidation(data);
                }
            }
        }
    };

    /**
     * TAMPERED is raised by a TAMPERED status and cleared only by CONNECTED; other statuses leave
     * it unchanged. ELD_CONNECTED is true only for CONNECTED.
     */
    private BroadcastReceiver mEldStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            EldStatus status = EldService.getStatus(intent);

            if (status == EldStatus.TAMPERED)
            {
                processEvent(new MalfunctionConditionEvent(TAMPERED, true));
            }

            if (status == EldStatus.CONNECTED)
            {
                processEvent(new MalfunctionConditionEvent(TAMPERED, false));
                processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.ELD_CONNECTED, true));
            }
            else
            {
                processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.ELD_CONNECTED, false));
            }
        }
    };

    private BroadcastReceiver mEldEventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            EldEvent event = EldService.getEvent(intent);
            if (event.getType() == EldEventType.ENGINE_ON)
            {
                // The engine-on value arrives as a string; anything except exactly "true",
                // including null, means off.
                processEvent(new MalfunctionConditionEvent(ENGINE_ON, "true".equals(event.getValue())));
            }

            if (event.getType() == EldEventType.MALFUNCTION)
            {
                if (event.getMalfunctionType() == EldMalfunctionType.NO_DATA)
                {
                    // add and remove return whether the set changed, so logEscm runs only when a
                    // target actually enters or leaves the missing-data state.
                    if (mEldMalfunctionTargets.add(event.getMalfunctionTarget()))
                    {
                        logEscm(event, false);
                    }
                }

                if (event.getMalfunctionType() == EldMalfunctionType.NO_MALFUNCTION)
                {
                    if (mEldMalfunctionTargets.remove(event.getMalfunctionTarget()))
                    {
                        logEscm(event, true);
                    }
                }

                processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.ELD_PARAM_DELAY, mEldMalfunctionTargets.size() > 0));
                // ELD_PARAM_DELAY is true when at least one target lacks data;
                // ELD_ALL_PARAMS_DELAYED is true when four targets lack data at once.
                processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.ELD_ALL_PARAMS_DELAYED, mEldMalfunctionTargets.size() == 4));
            }
        }
    };

    private BroadcastReceiver mEldFoundService = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            processEvent(new MalfunctionConditionEvent(ELD_FOUND_IN_SCANNING, EldService.getIfDeviceWasFound(intent)));
        }
    };

    private BroadcastReceiver mEldLocationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            double latitude = EldService.getLatitude(intent);
            double longitude = EldService.getLongitude(intent);

            // A position of exactly (0, 0) is treated as no location fix.
            if(latitude == 0 && longitude == 0)
            {
                processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.ELD_LOCATION, false));
            }
            else
            {
                processEvent(new MalfunctionConditionEvent(MalfunctionConditionEventType.ELD_LOCATION, true));
            }
        }
    };

    /**
     * Logs "No data" when a target starts missing data and "Cleared" when it recovers.
     */
    private void logEscm(EldEvent event, boolean isResolved)
    {
        MalfunctionLog.d(MalfunctionLogType.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION, event.getMalfunctionTarget().name(), isResolved ? "Cleared" : "No data");
    }

    /**
     * Free bytes are available blocks times block size on the data partition. For example, 10,000
     * blocks × 4096 bytes = 40,960,000 bytes, which is below 52,428,800, so
     * INTERNAL_MEMORY_LOW_SPACE is true. API 18 and later use the long getters; older versions use
     * the int ones.
     */
    private void checkMemory()
    {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());

        long blockSize;
        long blocksAvailable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            blocksAvailable = statFs.getAvailableBlocksLong();
            blockSize = statFs.getBlockSizeLong();
        }
        else
        {
            blocksAvailable = statFs.getAvailableBlocks();
            blockSize = statFs.getBlockSize();
        }

        long totalFree = blocksAvailable * blockSize;

        if (totalFree < SIZE_LIMIT) // 50 mb minimum
        {
            processEvent(new MalfunctionConditionEvent(INTERNAL_MEMORY_LOW_SPACE, true));
            // The analytics event and the free-space log are written only in the low-space case,
            // on every 15-second run while space stays low.
            FirebaseUtils.logEvent(mContext, getClass().getSimpleName(), "internal memory space is low", "INTERNAL_MEMORY_LOW_SPACE");
            ConnectionLog.d("MALFUNCTION", "Free:" + totalFree);
        }
        else
        {
            processEvent(new MalfunctionConditionEvent(INTERNAL_MEMORY_LOW_SPACE, false));
        }
    }

    /**
     * Synchronized with stop so that registration and teardown do not interleave.
     */
    public synchronized void start()
    {
        mEldMalfunctionTargets = EnumSet.noneOf(EldMalfunctionTarget.class);

        mLastDriverState = null;

        mContext.registerReceiver(mBluetoothState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        EldService.registerReceiverForEldStatus(mContext, mEldStatusReceiver);
        EldService.registerReceiverForEldEvent(mContext, mEldEventReceiver);
        EldService.registerReceiverForEldFoundDeviceStatus(mContext, mEldFoundService);
        EldService.registerReceiverForEldData(mContext, mEldDataReceiver);
        EldService.registerReceiverForEldLocation(mContext, mEldLocationReceiver);

        AlertsService.registerReceiver(mContext, mRulesReceiver);

        mContext.registerReceiver(mMovingStateReceiver, new IntentFilter("com.app.fleetlocate.ACTION_SPEED_WAS_CHANGED"));

        // Shuts down any earlier executor first, so calling start twice does not leave two
        // schedulers running the checks.
        stopExecutor();

        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay means each run begins 15 seconds after the previous one ends, so runs never
        // overlap.
        mExecutor.scheduleWithFixedDelay(mCheckStates, CHECK_DELAY, CHECK_DELAY, TimeUnit.SECONDS);
    }

    /**
     * shutdown lets a running check finish but schedules no more runs; clearing the field lets the
     * next start create a fresh executor.
     */
    private void stopExecutor()
    {
        if (mExecutor != null)
        {
            if (!mExecutor.isShutdown())
            {
                mExecutor.shutdown();
            }

            mExecutor = null;
        }
    }

    /**
     * Android throws when unregistering a receiver that is not registered, so stop is meant to
     * follow a matching start.
     */
    public synchronized void stop()
    {
        mContext.unregisterReceiver(mBluetoothState);

        mContext.unregisterReceiver(mMovingStateReceiver);

        EldService.unregisterReceiver(mContext, mEldStatusReceiver);
        EldService.unregisterReceiver(mContext, mEldEventReceiver);
        EldService.unregisterReceiver(mContext, mEldFoundService);
        EldService.unregisterReceiver(mContext, mEldDataReceiver);
        EldService.unregisterReceiver(mContext, mEldLocationReceiver);

        mContext.unregisterReceiver(mRulesReceiver);

        stopExecutor();
    }

    /**
     * Called from receivers and from the executor thread. Posting always happens before the type
     * name is logged.
     */
    private void processEvent(MalfunctionConditionEvent event)
    {
        mMalfunctionsAnalyzer.postEvent(event);
        ConnectionLog.d("DD", event.getType().name());
    }

    /**
     * Immutable pair of a currentTimeMillis timestamp and a reading, which is an odometer value or
     * engine hours in milliseconds.
     */
    private class EngineDataRecord
    {
        private final long mTime;
        private final double mValue;

        public EngineDataRecord(long time, double value)
        {
            mTime = time;
            mValue = value;
        }

        public long getTime()
        {
            return mTime;
        }

        public double getValue()
        {
            return mValue;
        }
    }
}
