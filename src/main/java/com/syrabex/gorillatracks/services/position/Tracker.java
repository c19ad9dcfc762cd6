/*
 * Turns location fixes from the phone's fused provider and from the ELD listener into stored
 * Position rows, server updates and a moving/not-moving signal. start() resets state, registers
 * both sources, requests phone fixes and holds a partial wake lock, and stop() undoes each of
 * these. Both sources share one 60-second throttle timestamp, so whichever fix arrives first in a
 * window is the one processed. Each accepted fix goes through updateNewLocation, which refreshes
 * the speed estimate, the hour-long location cache and the detected state before saving and
 * sending it. setValues should be called before position rows are wanted, since a null user or
 * vehicle makes each fix go only to the server.
 */
package com.syrabex.gorillatracks.services.position;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.dao.Dao;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.Position;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatracks.services.DoublesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.location.EldLocationUpdateListener;
import com.syrabex.gorillatracks.services.eld.location.EldLocationUpdateManager;
import com.syrabex.gorillatracks.services.position.borders.BordersHolder;
import com.syrabex.gorillatracks.services.position.borders.StateBorder;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker {

    /**
     * The speed estimate is published only once the speed map holds more than this many keys, so
     * eight or more.
     */
    private static final int MIN_ELEMENTS_IN_SPEED_SET = 7;
    private static final float MIN_DISTANCE_UPDATE_METERS = 10;
    private static final long MIN_TIME_UPDATE_MSECS = 5000;
    private static final long MIN_ELD_LOC_TIME_UPDATE_MSECS = 1000 * 60;
    private static final double MPS_TO_MPH_COEFFICIENT = 0.44704;
    public static final String IS_MOVING = "isMoving";
    public static final String ACTION_SPEED_WAS_CHANGED = "com.app.fleetlocate.ACTION_SPEED_WAS_CHANGED";
    /**
     * Five minutes with no accepted fix clears the speed map and records the driver as not moving.
     */
    private static final long TIME_BEFORE_RESET_SET = 1000 * 60 * 5;
    public static final double DEFAULT_SPEED_VALUE = 5.0;

    private EldLocationUpdateListener mEldUpdateListener = null;
    private boolean mIsGettingLocFromVna = true;

    Dao<Position, Long> mPositionDao;
    Location mPrevLocation;
    private Context mContext;
    private final LocationManager mLocationManager;
    private volatile User mUser;
    private volatile Vehicle mVehicle;
    private volatile DriverState mDriverState;
    private PreferencesHelper mPrefHelper;
    private StateBorder mLastState;
    private final BordersHolder mBordersHolder;

    private Handler mSpeedResetHandler;
    private Runnable mSpeedResetRunnable;

    /**
     * Shared with each SpeedCalculation built per fix, which fills it, and cleared by the reset
     * runnable, so it carries speed history across fixes.
     */
    Map<Double, ArrayList<Long>> mSpeedSet = new ConcurrentHashMap<>();
    private SpeedCalculation mSpeedCalculation;
    private boolean mPreviousMovingState = false;
    /**
     * Last time either source passed the throttle. It is zeroed in registerForEldLocationUpdate so
     * the first fix from either source is always accepted.
     */
    private long mLastLocationUpdateTimeMills;

    private FusedLocationProviderClient mFusedLocationClient;
    private final LocationRequest mLocationRequest;

    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            if (locationResult == null) {
                return;
            }

            // A batch may hold several fixes, but after the first accepted one the 60-second check
            // rejects the rest of the batch.
            for (Location location : locationResult.getLocations()) {
                Log.d(Tracker.class.getSimpleName(), "got location " + location.getLatitude() + " : " + location.getLongitude());

                ConnectionLog.d("LOCATION", "GPS:" + location.getLatitude() + "," + location.getLongitude() + " time: " + System.currentTimeMillis());
                logBearingDetails(location);
                // Phone fixes are requested every 30 seconds, yet this 60-second gate means about
                // every other one is processed, and an ELD fix within the window also blocks it.
                if (System.currentTimeMillis() - mLastLocationUpdateTimeMills >= MIN_ELD_LOC_TIME_UPDATE_MSECS) {
                    mLastLocationUpdateTimeMills = System.currentTimeMillis();
                    mIsGettingLocFromVna = false;
                    updateNewLocation(location, "", PositionSource.P);
                }
            }
        }
    };

    private void logBearingDetails(Location location) {
        if (location.hasBearing()) {
            ConnectionLog.d("PHONE LOCATION", "BEARING:" + location.getBearing());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasBearingAccuracy()) {
                    ConnectionLog.d("PHONE LOCATION", " BEARING ACCURACY: " + location.getBearingAccuracyDegrees());
                }
            }
        }
    }

    private final PowerManager.WakeLock mWakeLock;

    /**
     * Safe to call repeatedly because each resource is checked before release; start() relies on
     * this by calling stop() first.
     */
    public void stop() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
        if (mSpeedResetHandler != null) {
            mSpeedResetHandler.removeCallbacks(mSpeedResetRunnable);
        }
        if (mFusedLocationClient != null) mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mEldUpdateListener != null) {
            EldLocationUpdateManager.getInstance().unRegister(mEldUpdateListener);
        }
    }

    private ExecutorService mExecutor;

    public Tracker(Context context, BordersHolder bordersHolder) {
        mContext = context;
        mBordersHolder = bordersHolder;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mLocationRequest = createLocationRequest();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Tracker.class.getSimpleName());
    }

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the calling thread's
     * looper, and must precede any fix because updateNewLocation uses the handler, runnable and
     * preferences set up here.
     */
    public void start() {
        stop();
        mExecutor = Executors.newSingleThreadExecutor();
        mPositionDao = DatabaseProvider.getInstance().getPositionDao();
        mSpeedResetHandler = new Handler();
        // Fires only if no fix reschedules it for five minutes. notifySpeedHasChanged(0) records
        // not moving in preferences, but no broadcast is sent here because mPreviousMovingState
        // was just set to false.
        mSpeedResetRunnable = new Runnable() {
            @Override
            public void run() {
                mSpeedSet.clear();
                mPreviousMovingState = false;
                notifySpeedHasChanged(0);
            }
        };

        mPrefHelper = new PreferencesHelper(mContext);
        registerForEldLocationUpdate();
        Log.d("GPS", "STARTING TRACKING ON CREATE startTracking REQUESTING COORDINATES");
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null /* Looper */);
        // The wake lock is acquired with no timeout, so it stays held until stop() releases it.
        if(!mWakeLock.isHeld()){
            mWakeLock.acquire();
        }
    }

    private void registerForEldLocationUpdate() {
        mLastLocationUpdateTimeMills = 0;
        mEldUpdateListener = new EldLocationUpdateListener() {
            @Override
            public void onLocation(double latitude, double longitude, String heading) {
                ConnectionLog.d("LOCATION", "VNA:" + latitude + "," + longitude + " time: " + System.currentTimeMillis());
                // A 0,0 pair is dropped before the throttle, so it neither counts as a fix nor
                // resets the window.
                if(latitude==0d && longitude==0d)return;
                mIsGettingLocFromVna = true;
                if (System.currentTimeMillis() - mLastLocationUpdateTimeMills < MIN_ELD_LOC_TIME_UPDATE_MSECS)
                    return;
                mLastLocationUpdateTimeMills = System.currentTimeMillis();
                Location location = new Location("");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                updateNewLocation(location, heading, PositionSource.H);
            }
        };

        EldLocationUpdateManager.getInstance().register(mEldUpdateListener);
    }

    /**
     * If either lookup throws, tracking is stopped, yet the driver state is still stored; a
     * missing row leaves the user or vehicle null, which makes updateNewLocation skip saving.
     */
    public void setValues(long userId, Long vehicleId, DriverState driverState) {
        try {
            mUser = DatabaseProvider.getInstance().getUserDao().queryForId(userId);
            mVehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(vehicleId);
        } catch (SQLException e) {
            Log.e(Tracker.class.getSimpleName(), e.toString(), e);
            e.printStackTrace();
            stop();
        }
        mDriverState = driverState;
    }

    /**
     * In AOBRD mode the threshold comes from the preferences; otherwise it is 5.0, compared
     * against the filtered mean speed.
     */
    public static double getSpeed(Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        return preferencesHelper.getIsAOBRD() ? preferencesHelper.getDriveSwitchSpeed() : DEFAULT_SPEED_VALUE;
    }

    private void updateNewLocation(Location currentLocation, String heading, PositionSource source) {

        // Invalid coordinates are dropped before anything is updated, so they also do not postpone
        // the speed reset.
        if(!CoordinateValidator.isValid(currentLocation.getLatitude(),currentLocation.getLongitude()))return;

        ConnectionLog.d("LOCATION", "FILTERED LOC:" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + " time: " + System.currentTimeMillis());
        ConnectionLog.d("LOCATION", "Heading:" + heading + " Source:" + source.name());

        PositionTrackerService.sCurrentLocation = currentLocation;
        // Removing then reposting restarts the five-minute countdown from this fix.
        mSpeedResetHandler.removeCallbacks(mSpeedResetRunnable);
        mSpeedResetHandler.postDelayed(mSpeedResetRunnable, TIME_BEFORE_RESET_SET);
        mSpeedCalculation = new SpeedCalculation(mSpeedSet, currentLocation, mPrevLocation);
        mSpeedCalculation.calculateSpeed();
        if (mSpeedSet.size() > MIN_ELEMENTS_IN_SPEED_SET) {
            double speed = mSpeedCalculation.getFilteredWeightedMean();
            notifySpeedHasChanged(speed);
        }

        setDistanceCash(currentLocation);

        boolean offDuty = DriverState.OffDuty == mDriverState;
        boolean isPreviousLocationExists = mPrevLocation != null;
        boolean isUserReady = mUser != null
                && mUser.getId() != null
                && mUser.getId() > 0
                && mVehicle != null;

        detectUSState(currentLocation);

        // Without a ready user and vehicle, the fix is still sent and becomes the previous
        // location, but no row is saved and the last location in RulesHolder is left unchanged.
        if (!isUserReady) {
            sendPositionToServer(currentLocation);
            return;
        }

        // Rounding mutates the Location objects in place, including the one held as mPrevLocation.
        // Example: previous 40.75,-73.96 becomes 40.8,-74.0 and current 40.77,-73.98 also becomes
        // 40.8,-74.0, so the distance below is 0.
        if (offDuty && !mPrefHelper.getIsAOBRD()) {
            roundLocation(mPrevLocation);
            roundLocation(currentLocation);
        }

        double distance = 0;

        if (isPreviousLocationExists) {
            distance = mPrevLocation.distanceTo(currentLocation);
        }

        Log.d(Tracker.class.getSimpleName(), "detected distance: " + distance);

        // Off duty, a fix in the same rounded cell is skipped entirely and mPrevLocation is left
        // as it was, so small off-duty movements within a cell are never recorded.
        if (offDuty && isPreviousLocationExists && distance == 0) {
            return;
        }

        RulesHolder.getInstance().setLastLocation(currentLocation);
        savePositionsToDataBase(mPrevLocation, currentLocation, distance, heading, source);
        sendPositionToServer(currentLocation);
    }

    /**
     * Two checks are kept apart: the preference is written only when it differs from the stored
     * value, while the broadcast fires only when the state differs from the one this instance last
     * broadcast.
     */
    private void notifySpeedHasChanged(double speed) {
        boolean isMovingNow = speed >= getSpeed(mContext);
        PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
        final boolean isMoving = preferencesHelper.isMoving();
        if (isMoving != isMovingNow) {
            preferencesHelper.setIsMoving(isMovingNow);
        }
        if (mPreviousMovingState != isMovingNow) {
            Intent intent = new Intent(ACTION_SPEED_WAS_CHANGED);
            intent.putExtra(IS_MOVING, isMovingNow);
            mContext.sendBroadcast(intent);
            mPreviousMovingState = isMovingNow;
        }
    }

    /**
     * Keeps the shared map to the last hour, keyed by the time of each fix in milliseconds.
     * Example: an entry at key t is removed once now exceeds t + 3,600,000. Two fixes in the same
     * millisecond share a key, so the later one replaces the earlier.
     */
    private void setDistanceCash(Location currentLocation) {
        List<Long> timesToDelete = new ArrayList<>();
        Date currentDate = new Date();
        long currentTime = currentDate.getTime();
        for (Long key : PositionTrackerService.sDistancesForPastHour.keySet()) {
            if (currentTime > key + 1000 * 60 * 60) {
                timesToDelete.add(key);
            }
        }
        // Stale keys are gathered first and removed afterwards rather than during the key-set
        // loop.
        PositionTrackerService.sDistancesForPastHour.keySet().removeAll(timesToDelete);
        PositionTrackerService.sDistancesForPastHour.put(currentTime, currentLocation);
    }

    private void roundLocation(Location location) {
        if (location == null) {
            return;
        }
        // One decimal place of latitude is about 11 km, so off-duty positions are stored only
        // coarsely.
        location.setLatitude(round(location.getLatitude(), 1));
        location.setLongitude(round(location.getLongitude(), 1));
    }

    /**
     * new BigDecimal(value) keeps the double's exact binary value, and HALF_UP rounds ties away
     * from zero: 12.34 gives 12.3 and -73.96 gives -74.0. A negative place count throws.
     */
    public double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(places, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    /**
     * The border lookup runs only when no state is cached or the fix has left the cached one,
     * which avoids searching the borders for every fix. If no state contains the point, the shared
     * code becomes an empty string and the saved row gets null.
     */
    private void detectUSState(Location currentLocation) {
        if (mLastState == null) {
            mLastState = mBordersHolder.getState(currentLocation);
        } else if (!mLastState.isInside(currentLocation)) {
            mLastState = mBordersHolder.getState(currentLocation);
        }
        PositionTrackerService.sCurrentState = mLastState != null ? mLastState.getStateCode() : "";
        Log.d(Tracker.class.getSimpleName(), "DETECTED STATE: " + mLastState);
    }

    private void savePositionsToDataBase(Location prev, Location current, double distance, String heading, PositionSource source) {
        // Set before the row is built so that the next fix measures from this one even if saving
        // fails; sendPositionToServer sets it again to the same object.
        mPrevLocation = current;
        // The first saved fix has no predecessor, so it is stored as a zero-length segment from
        // the current point to itself.
        double fromLatitude = prev != null ? prev.getLatitude() : current.getLatitude();
        double fromLongitude = prev != null ? prev.getLongitude() : current.getLongitude();
        double toLatitude = current.getLatitude();
        double toLongitude = current.getLongitude();

        ConnectionLog.e("Location_calc", "old :" + fromLatitude + " " + fromLongitude + " new : " + toLatitude + " " + toLongitude + " Cdistance:" + distance + " NDistance:" + DoublesHelper.fromMetersToMiles(distance));
        EldData eldData = EldService.getLastData(mContext);

        Position position = new Position(fromLatitude, fromLongitude,
                toLatitude, toLongitude, DoublesHelper.fromMetersToMiles(distance),
                RulesHolder
                        .getInstance()
                        .getPositionCalendar()
                        .getTime()
                        .getTime(), mDriverState,
                mUser, mVehicle, mLastState != null ? mLastState.getStateCode() : null
                , EldService.getLastStatus(mContext), eldData.getOdometer() != -1 ? eldData.getOdometer() : 0,
                eldData.getEngineHours() != -1 ? eldData.getEngineHours() : 0,
                DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()),
                EldService.getVIN(mContext), mVehicle != null ? mVehicle.getVIN() : null, heading, source.name());

        try {
            // A failed insert is only printed; the fix is still sent to the server by the caller.
            mPositionDao.create(position);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    private void sendPositionToServer(Location currentLocation) {
        PositionTrackerHelper.sendNewPosition(mContext, currentLocation);
        mPrevLocation = currentLocation;
    }

    /**
     * Both intervals are 30 seconds at high accuracy, while the callback accepts at most one fix
     * per 60 seconds.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(30000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }
}
